/*
 * Stores one managed record per node in an availability zone, keyed uniquely by zone and node name
 * and ordered by zone, up time and node name. getOrCreate registers a node stamped with the
 * current time, get looks up a node without creating it, and getActiveNodes lists a zone's node
 * names, earliest registered first. AvailabilityZoneNodeNotifier calls these to maintain the
 * zone's membership and to read it back when deciding which notifiers are active.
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

/**
 * Each instance represents a node in an Availability Zone.
 */
@Managed
@KeyList(keys = { @Key(name = AvailabilityZoneNode.BYNAME_KEY_NAME, fields =
{ AvailabilityZoneNode.AVAILABILITYZONE_FIELD_NAME,
                AvailabilityZoneNode.NODENAME_FIELD_NAME }, unique = true), @Key(name = AvailabilityZoneNode.BYACTIVE_KEY_NAME, fields =
                {AvailabilityZoneNode.AVAILABILITYZONE_FIELD_NAME, AvailabilityZoneNode.UPTIME_FIELD_NAME, AvailabilityZoneNode.NODENAME_FIELD_NAME }, unique = true, ordered = true)})
class AvailabilityZoneNode
{
    private final String availabilityZoneName;
    private final String nodeName;
    // Creation time in milliseconds, set by getOrCreate; as the middle field of ByActive it
    // decides the order in which getActiveNodes returns the zone's nodes.
    private final long upTime;

    // These strings name the fields in the key annotations and in the queries, so each must match
    // the field it refers to exactly.
    static final String AVAILABILITYZONE_FIELD_NAME = "availabilityZoneName";
    static final String NODENAME_FIELD_NAME = "nodeName";
    static final String UPTIME_FIELD_NAME = "upTime";
    static final String BYNAME_KEY_NAME = "ByName";
    static final String BYACTIVE_KEY_NAME = "ByActive";

    // Each parameter is tied by KeyField to the field of the same name; getOrCreate supplies the
    // zone and node from its query and upTime from its separate field list.
    AvailabilityZoneNode(@KeyField(fieldName = AvailabilityZoneNode.AVAILABILITYZONE_FIELD_NAME) String availabilityZoneName,
        @KeyField(fieldName = AvailabilityZoneNode.NODENAME_FIELD_NAME) String nodeName,
        @KeyField(fieldName = AvailabilityZoneNode.UPTIME_FIELD_NAME) long upTime)
    {
        this.availabilityZoneName = availabilityZoneName;
        this.nodeName = nodeName;
        this.upTime = upTime;
    }

    // Returns the record for this zone and node, creating one whose upTime is the current time if
    // none exists. An existing record keeps its original upTime, so calling this again does not
    // move the node later in the ByActive order.
    static AvailabilityZoneNode getOrCreate(String availabilityZoneName, String nodeName)
    {
        final KeyManager<AvailabilityZoneNode> keyManager = new KeyManager<AvailabilityZoneNode>();
        final KeyQuery<AvailabilityZoneNode> keyQuery = keyManager.createKeyQuery(AvailabilityZoneNode.class,
            BYNAME_KEY_NAME);
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add(AVAILABILITYZONE_FIELD_NAME, availabilityZoneName);
        keyFieldValueList.add(NODENAME_FIELD_NAME, nodeName);
        // Cluster scope makes the existence check cover records held on other nodes, not only
        // local ones.
        keyQuery.setQueryScope(QueryScope.QUERY_CLUSTER);
        keyQuery.defineQuery(keyFieldValueList);
        final KeyFieldValueList additionalField = new KeyFieldValueList();
        // upTime is not part of ByName, so it is passed apart from the query as the value for a
        // newly created record.
        additionalField.add(AvailabilityZoneNode.UPTIME_FIELD_NAME, System.currentTimeMillis());
        return keyQuery.getOrCreateSingleResult(LockMode.READLOCK, additionalField);
    }

    // Read-only lookup on ByName that returns null when no record matches; unlike getOrCreate it
    // sets no scope, so the query's default scope applies.
    static AvailabilityZoneNode get(String availabilityZoneName, String nodeName)
    {
        final KeyManager<AvailabilityZoneNode> keyManager = new KeyManager<AvailabilityZoneNode>();
        final KeyQuery<AvailabilityZoneNode> keyQuery = keyManager.createKeyQuery(AvailabilityZoneNode.class,
            BYNAME_KEY_NAME);
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add(AVAILABILITYZONE_FIELD_NAME, availabilityZoneName);
        keyFieldValueList.add(NODENAME_FIELD_NAME, nodeName);
        keyQuery.defineQuery(keyFieldValueList);
        return keyQuery.getSingleResult(LockMode.READLOCK);
    }

    // Returns the zone's node names by ascending upTime, with node name breaking ties. Example: n1
    // at upTime 500 and n2 at 300 give [n2, n1]; a zone with no records gives an empty array.
    static String[] getActiveNodes(String availabilityZoneName)
    {
        final KeyManager<AvailabilityZoneNode> keyManager = new KeyManager<AvailabilityZoneNode>();
        final KeyQuery<AvailabilityZoneNode> keyQuery = keyManager.createKeyQuery(AvailabilityZoneNode.class,
            AvailabilityZoneNode.BYACTIVE_KEY_NAME);
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add(AvailabilityZoneNode.AVAILABILITYZONE_FIELD_NAME, availabilityZoneName);
        // Only the leading zone field is given, so the ordered query matches every record of the
        // zone across the remaining key fields.
        keyQuery.defineQuery(keyFieldValueList);
        ArrayList<String> nodes = new ArrayList<String>();
        for (AvailabilityZoneNode node : keyQuery.getResults(KeyOrderedBy.ASCENDING, LockMode.READLOCK))
        {
            nodes.add(node.nodeName);
        }
        return nodes.toArray(new String[nodes.size()]);
    }

    @Override
    public String toString()
    {
        // Null name fields are left out of the text rather than printed as null.
        return "AvailabilityZoneNode ["
                + (availabilityZoneName != null ? "availabilityZoneName=" + availabilityZoneName + ", " : "")
                + (nodeName != null ? "nodeName=" + nodeName + ", " : "") + "upTime=" + upTime + "]";
    }
}
