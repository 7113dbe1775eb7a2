/*
 * Tests the mappers that a DynamicDataDistributionPolicy creates for managed classes: hashing a
 * named key, hashing a field, and calling a named static method. Each test builds a policy,
 * attaches it to a zone on the local node and activates that zone. For each sample object, mapped
 * compares the partition returned by the class's mapper with DataDistributionPolicy.findPartition
 * for the same key value. The last test checks that invalid mapper requests throw
 * HighAvailabilityException. Everything runs inside EngineSupport.run.
 */
package com.tibco.ep.dtm.ha.mappers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;
import com.tibco.ep.dtm.ha.AvailabilityZone;
import com.tibco.ep.dtm.ha.DataDistributionPolicy;
import com.tibco.ep.dtm.ha.DynamicDataDistributionPolicy;
import com.tibco.ep.dtm.ha.EngineSupport;
import com.tibco.ep.dtm.ha.HighAvailabilityException;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DynamicMappingTest {

    /**
     * The key ByName over name is the one the hash-by-key test names.
     */
    @Managed
    @Key(name = "ByName", fields = "name")
    static class DmNamed {
        final String name;

        DmNamed(@KeyField(fieldName = "name") String name) {
            this.name = name;
        }
    }

    @Managed
    @Key(name = "ById", fields = "id")
    static class DmNumbered {
        final long id;

        DmNumbered(@KeyField(fieldName = "id") long id) {
            this.id = id;
        }
    }

    @Managed
    static class DmFielded {
        /**
         * The hash-by-field mapper is created on this field, code.
         */
        final int code;

        DmFielded(int code) {
            this.code = code;
        }
    }

    @Managed
    static class DmCustom {
        final int n;

        DmCustom(int n) {
            this.n = n;
        }

        /**
         * The custom mapper calls this static method with the object and uses the name it returns,
         * so n=4 gives "DmCustomZone_1".
         */
        static String partitionOf(Object obj) {
            return "DmCustomZone_" + ((DmCustom) obj).n % 3;
        }

        /**
         * An instance method, which createCustomMapper must refuse.
         */
        String notStatic(Object obj) {
            return null;
        }
    }

    @BeforeAll
    static void start() {
        EngineSupport.start();
    }

    /**
     * The partition count is set on the policy before the zone takes it; the zone holds only the
     * local node.
     */
    private static AvailabilityZone zone(String name, DynamicDataDistributionPolicy policy, long partitions) {
        policy.setNumberOfPartitions(partitions);
        AvailabilityZone zone = AvailabilityZone.getOrCreate(name);
        zone.setDataDistributionPolicy(policy);
        zone.addNode(EngineSupport.LOCAL_NODE, 1);
        return zone;
    }

    /** The partition the runtime asks for on creation, checked against findPartition for the key value. */
    private static String mapped(Object obj, Class<?> cls, Object value) {
        // The mapper is looked up by class name and asked for the object's partition;
        // findPartition with the class and key value must name the same partition.
        String partition = ClassMapper.findMapper(cls.getName()).getPartition(obj);
        assertEquals(partition, DataDistributionPolicy.findPartition(cls, value).getName());
        return partition;
    }

    /** Job 13: objects mapped by the hash of a String or numeric key; findPartition agrees. */
    @Test
    void hashByKeyMapsObjectsWhereFindPartitionLooks() {
        EngineSupport.run(() -> {
            DynamicDataDistributionPolicy policy = DynamicDataDistributionPolicy.getOrCreate("DmKeyPolicy");
            policy.createHashMapperByKey(DmNamed.class.getName(), "ByName");
            policy.createHashMapperByKey(DmNumbered.class.getName(), "ById");
            AvailabilityZone zone = zone("DmKeyZone", policy, 4);
            try {
                zone.activate();
                Set<String> byName = new HashSet<>();
                Set<String> byId = new HashSet<>();
                // Twenty values, negatives included, per class; the results must fall in at least
                // two partitions, all of them the policy's.
                for (int i = -10; i < 10; i++) {
                    byName.add(mapped(new DmNamed("clé-" + i), DmNamed.class, "clé-" + i));
                    byId.add(mapped(new DmNumbered(i * 7919L), DmNumbered.class, i * 7919L));
                }
                assertTrue(byName.size() > 1 && byId.size() > 1, byName + " " + byId);
                assertTrue(policy.getPartitions().containsAll(byName) && policy.getPartitions().containsAll(byId));
            } finally {
                zone.deactivate();
            }
            // After deactivation, findPartition returns null for a key that mapped before.
            assertNull(DataDistributionPolicy.findPartition(DmNamed.class, "clé-0"));
        });
    }

    /** Job 14: objects mapped by the hash of a field; findPartition of the field value agrees. */
    @Test
    void hashByFieldMapsObjectsWhereFindPartitionLooks() {
        EngineSupport.run(() -> {
            DynamicDataDistributionPolicy policy = DynamicDataDistributionPolicy.getOrCreate("DmFieldPolicy");
            policy.createHashMapperByField(DmFielded.class.getName(), "code");
            AvailabilityZone zone = zone("DmFieldZone", policy, 4);
            try {
                zone.activate();
                Set<String> used = new HashSet<>();
                for (int code = -10; code < 10; code++) {
                    used.add(mapped(new DmFielded(code), DmFielded.class, code));
                }
                assertTrue(used.size() > 1 && policy.getPartitions().containsAll(used), used.toString());
            } finally {
                zone.deactivate();
            }
        });
    }

    /** Job 15: the named static method decides the partition. */
    @Test
    void customMapperAsksTheStaticMethod() {
        EngineSupport.run(() -> {
            DynamicDataDistributionPolicy policy = DynamicDataDistributionPolicy.getOrCreate("DmCustomPolicy");
            policy.createCustomMapper(DmCustom.class.getName(), DmCustom.class.getName(), "partitionOf");
            AvailabilityZone zone = zone("DmCustomZone", policy, 3);
            try {
                zone.activate();
                for (int n = 0; n < 3; n++) {
                    DmCustom obj = new DmCustom(n);
                    // For n from 0 to 2, n % 3 equals n, so each object maps to DmCustomZone_n;
                    // findPartition is given the object itself as the value.
                    assertEquals("DmCustomZone_" + n, mapped(obj, DmCustom.class, obj));
                }
            } finally {
                zone.deactivate();
            }
        });
    }

    /** Job 16 and the audits of mapper creation: bad keys, fields, methods and round robin are refused. */
    @Test
    void dynamicPolicyRefusesInvalidMappers() {
        EngineSupport.run(() -> {
            DynamicDataDistributionPolicy policy = DynamicDataDistributionPolicy.getOrCreate("DmBadPolicy");
            String named = DmNamed.class.getName();
            // A dynamic policy refuses a round-robin mapper.
            assertThrows(HighAvailabilityException.class, () -> policy.createRoundRobinMapper(named));
            // Each call below must throw: an unknown key name, an unknown class, an unknown field,
            // a missing method, a non-static method, and a method class that does not exist.
            assertThrows(HighAvailabilityException.class, () -> policy.createHashMapperByKey(named, "ByNothing"));
            assertThrows(HighAvailabilityException.class, () -> policy.createHashMapperByKey("dm.NoSuchType", "ByName"));
            assertThrows(HighAvailabilityException.class, () -> policy.createHashMapperByField(named, "nothing"));
            String custom = DmCustom.class.getName();
            assertThrows(HighAvailabilityException.class, () -> policy.createCustomMapper(custom, custom, "missing"));
            assertThrows(HighAvailabilityException.class, () -> policy.createCustomMapper(custom, custom, "notStatic"));
            assertThrows(HighAvailabilityException.class,
                    () -> policy.createCustomMapper(custom, "dm.NoSuchClass", "partitionOf"));
        });
    }
}
