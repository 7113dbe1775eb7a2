/*
 * Stores one managed record per cluster node, keyed uniquely by a group name and node name and
 * ordered by name, up time and node name. getOrCreate registers a node with the current time, get
 * reads one record either from the node it describes or under the default scope, and
 * getActiveNodes picks the earliest-registered nodes up to a limit. ClusterNodeNotifier creates
 * and deletes these records as nodes become active or unavailable, and ClusterNotifier reads the
 * limited active list.
 */
package com.tibco.ep.dtm.ha.notifiers;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyOrderedBy;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.QueryScope;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.KeyList;
import com.kabira.platform.annotation.Managed;

import java.util.ArrayList;

@Managed
@KeyList(keys = { @Key(name = ClusterNode.BYNAME_KEY_NAME, fields =
{ ClusterNode.NAME_FIELD_NAME,
                ClusterNode.NODENAME_FIELD_NAME }, unique = true), @Key(name = ClusterNode.BYACTIVE_KEY_NAME, fields =
                {ClusterNode.NAME_FIELD_NAME, ClusterNode.UPTIME_FIELD_NAME, ClusterNode.NODENAME_FIELD_NAME }, unique = true, ordered = true)})
class ClusterNode
{
    // Group name; ClusterNodeNotifier passes CLUSTER_NAME here and getActiveNodes queries only
    // that value.
    private final String name;
    private final String nodeName;
    // Creation time in milliseconds set by getOrCreate; ascending ByActive queries put smaller
    // values first.
    private final long upTime;

    static final String NAME_FIELD_NAME = "name";
    static final String NODENAME_FIELD_NAME = "nodeName";
    static final String UPTIME_FIELD_NAME = "upTime";
    static final String BYNAME_KEY_NAME = "ByName";
    static final String BYACTIVE_KEY_NAME = "ByActive";

    ClusterNode(@KeyField(fieldName = NAME_FIELD_NAME)
            String name, @KeyField(fieldName = NODENAME_FIELD_NAME)
            String nodeName, @KeyField(fieldName = UPTIME_FIELD_NAME)
            long upTime)
    {
        this.name = name;
        this.nodeName = nodeName;
        this.upTime = upTime;
    }

    // Returns the record for this name and node or creates it stamped with the current time. An
    // existing record keeps its upTime, so its rank in getActiveNodes is fixed from first
    // registration; no scope is set, so the default scope applies.
    static ClusterNode getOrCreate(String name, String nodeName)
    {
        final KeyManager<ClusterNode> keyManager = new KeyManager<ClusterNode>();
        final KeyQuery<ClusterNode> keyQuery = keyManager.createKeyQuery(ClusterNode.class, BYNAME_KEY_NAME);
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add(NAME_FIELD_NAME, name);
        keyFieldValueList.add(NODENAME_FIELD_NAME, nodeName);
        keyQuery.defineQuery(keyFieldValueList);
        final KeyFieldValueList additionalField = new KeyFieldValueList();
        additionalField.add(UPTIME_FIELD_NAME, System.currentTimeMillis());
        return keyQuery.getOrCreateSingleResult(LockMode.READLOCK, additionalField);
    }

    // With fromNode the query scope is limited to the named node, so the record is read from the
    // node it describes and is null until that record is visible there. Without it the default
    // scope is used, as for a node that can no longer be reached.
    static ClusterNode get(String name, String nodeName, boolean fromNode)
    {
        final KeyManager<ClusterNode> keyManager = new KeyManager<ClusterNode>();
        final KeyQuery<ClusterNode> keyQuery = keyManager.createKeyQuery(ClusterNode.class, BYNAME_KEY_NAME);
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add(NAME_FIELD_NAME, name);
        keyFieldValueList.add(NODENAME_FIELD_NAME, nodeName);
        if (fromNode)
        {
            QueryScope scope = new QueryScope();
            scope.addNode(nodeName);
            keyQuery.setQueryScope(scope);
        }
        keyQuery.defineQuery(keyFieldValueList);
        return keyQuery.getSingleResult(LockMode.READLOCK);
    }

    // Returns up to concurrentNodes node names from the CLUSTER_NAME group, earliest upTime first.
    // Example: A at 100, B at 300 and C at 200 with concurrentNodes 2 give [A, C]; a limit of 0 or
    // less gives an empty array, and a limit above the record count returns every name.
    static String[] getActiveNodes(long concurrentNodes)
    {

        final KeyManager<ClusterNode> keyManager = new KeyManager<ClusterNode>();
        final KeyQuery<ClusterNode> keyQuery = keyManager.createKeyQuery(ClusterNode.class, ClusterNode.BYACTIVE_KEY_NAME);
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add(ClusterNode.NAME_FIELD_NAME, ClusterNodeNotifier.CLUSTER_NAME);
        keyQuery.defineQuery(keyFieldValueList);
        ArrayList<String> nodes = new ArrayList<String>();
        long nodeCount = 0;
        for (ClusterNode node : keyQuery.getResults(KeyOrderedBy.ASCENDING, LockMode.READLOCK))
        {
            // The counter grows for every record, so the loop reads the whole result set but only
            // the first concurrentNodes names are kept.
            if (nodeCount++ < concurrentNodes)
            {
                nodes.add(node.nodeName);
            }
        }
        return nodes.toArray(new String[nodes.size()]);
    }

    @Override
    public String toString()
    {
        // The name field is left out, and nodeName is omitted when null.
        return "ClusterNode ["
                + (nodeName != null ? "nodeName=" + nodeName + ", " : "")
                + "upTime=" + upTime + "]";
    }
}
