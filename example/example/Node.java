package example;

import com.kabira.platform.Engine;
import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.ktvmadmin.engine.EngineRecord;
import com.kabira.platform.management.CommandRunner;
import com.tibco.ep.dtm.ha.AvailabilityZone;
import com.tibco.ep.dtm.ha.DataDistributionPolicy;
import com.tibco.ep.dtm.ha.DynamicDataDistributionPolicy;
import com.tibco.ep.dtm.ha.HighAvailabilityException;
import com.tibco.ep.dtm.ha.admin.AvailabilityZoneTarget;
import com.tibco.ep.dtm.ha.admin.PartitionTarget;
import com.tibco.ep.dtm.ha.admin.RouterTarget;
import com.tibco.ep.dtm.ha.notifiers.AvailabilityZoneNodeNotifier;
import com.tibco.ep.dtm.ha.routing.NodeDispatcher;
import com.tibco.ep.dtm.ha.routing.PartitionDispatcher;
import com.tibco.ep.dtm.ha.routing.StartingEngine;
import com.tibco.ep.dtm.ha.routing.StartingEngineHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * An example node: it plays the host's part (starts the stand-in engine, calls the library's
 * start-up hooks, marks the engine as starting while it is configured), configures a zone with a
 * dynamic policy, then reads administration commands from standard input.
 * <p>
 * {@code node active NAME} and {@code node unavailable NAME} report cluster membership events;
 * every other line is an administration command such as {@code display partition zone=ExampleZone}.
 */
public class Node {

    static final String ZONE = "ExampleZone";
    static final String POLICY = "ExamplePolicy";
    static final String ROUTER = "ExampleRouter";

    public static void main(String[] args) throws Exception {
        Engine.start(args.length > 0 ? args[0] : "A");
        String engineName = System.getProperty("com.kabira.platform.engine.name");

        EngineRecord[] record = new EngineRecord[1];
        Engine.run(() -> {
            StartingEngineHelper helper = initialize();
            KeyQuery<EngineRecord> query = new KeyManager<EngineRecord>().createKeyQuery(EngineRecord.class, "ByName");
            KeyFieldValueList fields = new KeyFieldValueList();
            fields.add("name", engineName);
            query.defineQuery(fields);
            record[0] = query.getOrCreateSingleResult(LockMode.WRITELOCK, null);
            record[0].fragmentType = "ep-eventflow-fragment";
            helper.asyncCreateStartingEngineSprite(engineName);
        });
        // the mark is made on the engine thread; configure once it is there
        for (int i = 0; i < 500 && ManagedObject.cardinality(StartingEngine.class) == 0; i++) {
            Thread.sleep(10);
        }

        Engine.run(() -> {
            try {
                configure();
            } catch (HighAvailabilityException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        });
        Engine.run(() -> record[0].eventFlowFragmentURI = "example/" + engineName);

        CommandRunner runner = new CommandRunner(AvailabilityZoneTarget.class, PartitionTarget.class, RouterTarget.class);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            if (line.startsWith("node active ")) {
                Engine.nodeActive(line.substring("node active ".length()).trim());
            } else if (line.startsWith("node unavailable ")) {
                Engine.nodeUnavailable(line.substring("node unavailable ".length()).trim());
            } else {
                System.out.println(runner.run(line));
            }
        }
        Engine.stop();
    }

    /**
     * Calls the library's start-up hooks, as the host does on each node once its engine has
     * started: the partition and node dispatchers, the availability zone notifier cache and the
     * starting engine helper.
     * @return the starting engine helper
     */
    public static StartingEngineHelper initialize() {
        PartitionDispatcher.initialize();
        NodeDispatcher.initialize();
        AvailabilityZoneNodeNotifier.initialize();
        return StartingEngineHelper.createSingleton();
    }

    private static void configure() throws HighAvailabilityException {
        DynamicDataDistributionPolicy policy = DynamicDataDistributionPolicy.getOrCreate(POLICY);
        policy.setNumberOfPartitions(4);
        policy.createHashMapperByKey(Order.class.getName(), "ByNumber");
        policy.addQuorumNotifierClassName(PrintingQuorumNotifier.class.getName());

        AvailabilityZone zone = AvailabilityZone.getOrCreate(ZONE);
        zone.setDataDistributionPolicy(policy);
        zone.addNode("A", 1);
        zone.addNode("B", 1);
        zone.addNode("C", 1);
        // one node of three holds 33% of the votes, so the zone stays active on a node alone
        zone.setPercentageOfVotes(30);
        zone.activate();

        Order order = new Order(1);
        System.out.println("order " + order.number + " is in partition "
                + DataDistributionPolicy.findPartition(Order.class, order.number).getName());

        PrintingRouter router = new PrintingRouter(ROUTER);
        router.configure(ZONE, policy.getPartitions().toArray(new String[0]));
    }
}
