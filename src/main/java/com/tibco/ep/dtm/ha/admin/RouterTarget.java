/*
 * Implements the router display command: it walks every Router in the managed extent, keeps those
 * matching an optional name, and adds one table row per router. setDisplayColumns runs first so
 * the column list lines up with the values each row carries: three base columns, plus five
 * statistics columns when requested. When a non-empty name matches nothing, the command reports a
 * failure naming the router and this node.
 */
package com.tibco.ep.dtm.ha.admin;

import com.kabira.platform.ManagedObject;
import com.kabira.platform.management.ColumnInfo;
import com.kabira.platform.management.Command;
import com.kabira.platform.management.ManagedEntity;
import com.kabira.platform.management.ManagementTarget;
import com.kabira.platform.management.Parameter;
import com.kabira.platform.management.Target;
import com.tibco.ep.dtm.ha.routing.Router;
import com.tibco.ep.dtm.management.ColumnType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Target for router management.
 */
@ManagementTarget(
        name = RouterTarget.TARGET_NAME,
        description = "Manage router.",
        managedEntities = ManagedEntity.OPERATORS
)
public class RouterTarget extends Target
{
	/** Target name */
	public static final String TARGET_NAME = "router";
	
	/**
	 * Formatted with the requested router name first and the local node name second.
	 */
	static final String ERROR_ROUTER_NOT_FOUND = "Router %s does not exist on node %s";
	

	/**
	 * Read once when the class loads; if the property is unset this is null, and String.format
	 * prints it as "null".
	 */
	private static final String localNode = System.getProperty("com.kabira.platform.node.name");

    /**
     * Get the router information
     * @param router Display the details for the named router. To show all routers, do not specify a router
     * @param statistics Display router statistics for each router
     */
    @Command(description = "Display router.")
    public void display(@Parameter(name = "name", description = "Router name.", required = false)
                                  String router,
    				    @Parameter(name = "statistics", description = "Include router statistics.", required = false)
                                  Boolean statistics)
    {
    	
    	// A missing statistics parameter arrives as null; testing for null first avoids unboxing
    	// it and treats it as false.
    	boolean statsEnabled = (statistics != null && statistics);
    	
        // Columns are fixed before any row is added, using the same flag that later decides
        // whether each row gets statistics.
        setDisplayColumns(statsEnabled);
        
        boolean found = false;
        for (Router routerInstance : ManagedObject.extent(Router.class))
        {
        	String routerName = routerInstance.getRouterName();
        	
            // A null name selects every router; otherwise only an exact, case-sensitive match is
            // shown, so a name of "" matches only a router whose name is empty.
            if ((router != null) && ! router.equals(routerName))
            {
                continue;
            }
            
            found = true;
            
            String routerType = routerInstance.getRouterType();
            String availabilityZoneName = routerInstance.getRouterAvailabilityZone();
            // Value order must match the column order: name, availability zone, then the router
            // type under the Policy column.
            String[] rowValues = new String[] {routerName, availabilityZoneName, routerType};
            
            if (statsEnabled) {
            	Router.Stats stats = routerInstance.getStats();
            	// The five counters follow the order of the statistics columns and are shown as
            	// text.
            	String[] statsValues = new String[] {
            			String.valueOf(stats.totalTuplesRouted),
            			String.valueOf(stats.totalQueuedTuples),
            			String.valueOf(stats.currentQueuedTuples),
            			String.valueOf(stats.discardedQueuedTuples),
            			String.valueOf(stats.flushedQueuedTuples)
            	};
            	
            	List<String> rowList = new ArrayList<>(rowValues.length + statsValues.length);
            	rowList.addAll(Arrays.asList(rowValues));
            	rowList.addAll(Arrays.asList(statsValues));
            	
            	// For example, three base values plus five counters give an eight-value row,
            	// matching the eight columns built when statistics are on.
            	rowValues = rowList.toArray(new String[rowList.size()]);
            }
            
            addRow(rowValues);
        }
        
        // An empty name is treated like no name, so it never fails even when no row was added; an
        // empty extent with no name just yields an empty table.
        if( ! found && router != null && router.length() > 0) {
            commandFailed(
                String.format(ERROR_ROUTER_NOT_FOUND, router, localNode)
            );
        }
        
        commandComplete();
    }
    
    private void setDisplayColumns(boolean addStatistics) {
    	ColumnInfo.Builder builder = new ColumnInfo.Builder();
        List<ColumnInfo> columns = new ArrayList<ColumnInfo>();

        // This column's unique identifier parameter is "name", the same name as the display
        // parameter that filters by router.
        columns.add(
                builder
                        .withName("Router Name")
                        .withType(ColumnType.STRING)
                        .withUniqueIdentifierParameter("name")
                        .build()
        );
        
        // The same builder instance is reused, so it is reset before each further column is built.
        builder.reset();
        columns.add(
            builder
                    .withName("Availability Zone")
                    .withType(ColumnType.STRING)
                    .build()
        );
        
        builder.reset();
        columns.add(
            builder
                    .withName("Policy")
                    .withType(ColumnType.STRING)
                    .build()
        );
        
        
        if(addStatistics) {
	        builder.reset();
	        // Statistics columns are STRING typed because display converts each counter with
	        // String.valueOf.
	        columns.add(
	            builder
	                    .withName("Total Tuples Routed")
	                    .withType(ColumnType.STRING)
	                    .build()
	        );
	        
	        builder.reset();
	        columns.add(
	            builder
	                    .withName("Total Queued Tuples")
	                    .withType(ColumnType.STRING)
	                    .build()
	        );
	        
	        builder.reset();
	        columns.add(
	            builder
	                    .withName("Current Queued Tuples")
	                    .withType(ColumnType.STRING)
	                    .build()
	        );
	        
	        builder.reset();
	        columns.add(
	            builder
	                    .withName("Discarded Queued Tuples")
	                    .withType(ColumnType.STRING)
	                    .build()
	        );
	        
	        builder.reset();
	        columns.add(
	            builder
	                    .withName("Flushed Queued Tuples")
	                    .withType(ColumnType.STRING)
	                    .build()
	        );
        }
        setColumns(columns);
    }
}
