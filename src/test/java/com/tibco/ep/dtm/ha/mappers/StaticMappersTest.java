/*
 * Checks the static mappers: HashMapper over fixed partitions, the configuration audits, and
 * RoundRobinMapper with its shared Selector. Partitions are defined on this node under a prefix.
 * Mappers are installed by class name and looked up through ClassMapper.findMapper, and their
 * answers are compared with DataDistributionPolicy.findPartition, which works from key values
 * without an object. The audits are called outside the engine, and each invalid case must raise
 * ConfigurationException.
 */
package com.tibco.ep.dtm.ha.mappers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;
import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.highavailability.PartitionManager;
import com.kabira.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.ha.DataDistributionPolicy;
import com.tibco.ep.dtm.ha.EngineSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StaticMappersTest {

    /**
     * Carries the key ById on id for findPartition lookups. The audit must reject tags, a List,
     * while the int[] values field is accepted.
     */
    @Managed
    @Key(name = "ById", fields = "id")
    static class SmHashed {
        final long id;
        final String code;
        final List<String> tags = new ArrayList<>();
        final int[] values = {1};

        SmHashed(@KeyField(fieldName = "id") long id, String code) {
            this.id = id;
            this.code = code;
        }
    }

    /**
     * Has no key; its mapper hashes the code field and is installed with the deferred flag set.
     */
    @Managed
    static class SmDeferred {
        final String code;

        SmDeferred(String code) {
            this.code = code;
        }
    }

    @Managed
    static class SmCycled {
    }

    static class SmUnmanaged {
        int id;
    }

    @BeforeAll
    static void start() {
        EngineSupport.start();
    }

    /**
     * Defines each partition with this node as the node argument; the names run from prefix_0 to
     * prefix_(count-1).
     */
    private static String[] define(String prefix, int count) {
        String[] names = new String[count];
        for (int i = 0; i < count; i++) {
            names[i] = prefix + "_" + i;
            PartitionManager.definePartition(names[i], new Partition.Properties(), EngineSupport.LOCAL_NODE, null);
        }
        return names;
    }

    /** Job 17: a hash mapper over fixed partitions; getPartition and findPartition agree, deferred or not. */
    @Test
    void hashMapperOverFixedPartitionsAgreesWithFindPartition() {
        EngineSupport.run(() -> {
            String[] partitions = define("SmHash", 4);
            HashMapper.installSingleMapper(false, SmHashed.class.getName(), "id", partitions);
            HashMapper.installSingleMapper(true, SmDeferred.class.getName(), "code", partitions);
            Set<String> used = new HashSet<>();
            for (int i = -8; i < 8; i++) {
                String byId = ClassMapper.findMapper(SmHashed.class.getName()).getPartition(new SmHashed(i, "x"));
                // The cast to long matters: key data of an Integer is 4 bytes and of a Long is 8,
                // so passing i would hash different bytes from the long id field.
                assertEquals(byId, DataDistributionPolicy.findPartition(SmHashed.class, (long) i).getName());
                String byCode = ClassMapper.findMapper(SmDeferred.class.getName()).getPartition(new SmDeferred("c" + i));
                assertEquals(byCode, DataDistributionPolicy.findPartition(SmDeferred.class, "c" + i).getName());
                used.add(byId);
                used.add(byCode);
            }
            // At least two partitions must be used, and all of them must be among those defined,
            // so the hash spreads without leaving the set.
            assertTrue(used.size() > 1 && Arrays.asList(partitions).containsAll(used), used.toString());
        });
    }

    /** Job 17: audits reject unknown or unmanaged types, unknown keys and fields, unsupported field types. */
    @Test
    void auditsRejectUnknownTypesKeysFieldsAndUnsupportedTypes() throws Exception {
        String hashed = SmHashed.class.getName();
        // The invalid cases are an unknown type, an unmanaged type, an unknown field, an
        // unsupported List field, an unknown key, and a key on an unknown type.
        assertThrows(ConfigurationException.class, () -> HashMapper.auditMapper("sm.NoSuchType", "id"));
        assertThrows(ConfigurationException.class, () -> Utils.validateType(SmUnmanaged.class.getName()));
        assertThrows(ConfigurationException.class, () -> RoundRobinMapper.auditMapper("sm.NoSuchType"));
        assertThrows(ConfigurationException.class, () -> HashMapper.auditMapper(hashed, "nothing"));
        assertThrows(ConfigurationException.class, () -> HashMapper.auditMapper(hashed, "tags"));
        assertThrows(ConfigurationException.class, () -> DynamicPartitionMapper.auditMapper(hashed, "ByNothing"));
        assertThrows(ConfigurationException.class, () -> Utils.validateKey("sm.NoSuchType", "ById"));
        // Valid configurations, an int[] field among them, must pass without throwing.
        HashMapper.auditMapper(hashed, "id");
        HashMapper.auditMapper(hashed, "values");
        DynamicPartitionMapper.auditMapper(hashed, "ById");
        RoundRobinMapper.auditMapper(hashed);
    }

    /** Job 16: the round robin mapper cycles its partitions and cannot find a partition from data. */
    @Test
    void roundRobinMapperCyclesPartitions() {
        List<String> picked = EngineSupport.call(() -> {
            String[] partitions = define("SmRound", 3);
            RoundRobinMapper.installMapper(new String[] {SmCycled.class.getName()}, partitions);
            new SmCycled();
            List<String> names = new ArrayList<>();
            for (int i = 0; i < 6; i++) {
                // A plain Object is passed, and the test expects the choice not to depend on it.
                names.add(ClassMapper.findMapper(SmCycled.class.getName()).getPartition(new Object()));
            }
            return names;
        });
        List<String> partitions = List.of("SmRound_0", "SmRound_1", "SmRound_2");
        // The selector is shared, so the first pick can be any partition, but each next pick must
        // be the following one modulo 3, for example SmRound_2 then SmRound_0.
        for (int i = 0; i < 5; i++) {
            int index = partitions.indexOf(picked.get(i));
            assertEquals(partitions.get((index + 1) % 3), picked.get(i + 1), picked.toString());
        }
        // A round robin mapper has no data to find a partition from, so findPartition must throw
        // UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class,
                () -> EngineSupport.run(() -> DataDistributionPolicy.findPartition(SmCycled.class, 1)));
    }

    /** The shared selector wraps to 0 when another mapper left it past the end. */
    @Test
    void selectorWrapsPastTheEnd() {
        EngineSupport.run(() -> {
            // With a count of 1, only 0 is valid, wherever earlier tests left the shared selector.
            assertEquals(0, RoundRobinMapper.Selector.getNext(1));
            for (int i = 1; i < 5; i++) {
                assertEquals(i, RoundRobinMapper.Selector.getNext(5));
            }
            // The loop above leaves the selector at 5, past the end for a count of 3, so the next
            // calls must give 0, 1, 2, then 0 again.
            for (int i = 0; i < 4; i++) {
                assertEquals(i % 3, RoundRobinMapper.Selector.getNext(3));
            }
        });
    }
}
