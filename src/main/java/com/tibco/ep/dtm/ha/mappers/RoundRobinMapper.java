/*
 * Spreads objects of each managed class across a fixed partition list in turn, without looking at
 * the object. installMapper finds or creates one mapper per class through its ByClassName key,
 * gives every class the same partition array, and registers each mapper with PartitionManager.
 * getPartition takes the next index from the static Selector, whose counter is shared by all round
 * robin mappers in the JVM. findPartition cannot recover a partition from data, so it always
 * throws.
 */
package com.tibco.ep.dtm.ha.mappers;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ObjectNotUniqueError;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.highavailability.PartitionManager;
import com.kabira.platform.highavailability.PartitionMapper;
import com.kabira.platform.switchconfig.ConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Round robin mapper implementation.
 *
 */
public class RoundRobinMapper extends ClassMapper
{
    @Override
	public String getPartition(Object obj)
    {
        // Successive calls cycle through the partitions: with three partitions they return indexes
        // 0, 1, 2, 0, and so on.
        int nextIndex = Selector.getNext( m_partitions.length );
        return m_partitions[nextIndex];
    }

    public static void installMapper(String[] managedClasses,
            String[] partitions)
    {
        PartitionMapper.Properties mapperProps =
            new PartitionMapper.Properties(PartitionMapper.Properties.Audit.VERIFY_DEFER_INSTALL);
        for(String className : managedClasses)
        {
            RoundRobinMapper mapper = createMapper(className);
            // Every class in the loop receives the same array reference.
            mapper.m_partitions = partitions;

            m_logger.debug("Setting mapper for class {}",mapper.toString());
            PartitionMapper oldMapper = PartitionManager.setMapper(
                className, mapper, mapperProps);
            Utils.cleanupOldMapper(oldMapper,mapper);
        }
    }



    public static void auditMapper(String className)
       throws ConfigurationException
    {
        Utils.validateType(className);
    }

    /**
     * Finding a partition without a key is not supported by this mapper.
     *
     * @param data
     *            The actual data being accessed.
     *
     * @return never returns
     *
     * @throws UnsupportedOperationException always
     */
    @Override
	public Partition findPartition(Object data)
    {
        throw new UnsupportedOperationException(
                "findPartition not supported for " + this.getClass().getName());
    }

    /**
     *  Round robin mapper constructor
     *
     */
    RoundRobinMapper(@KeyField(fieldName="m_className")
        String className)
    {
        super(className);
    }


    // create a partition mapper
    private static RoundRobinMapper createMapper(String className)
    {
        RoundRobinMapper mapper = null;

        // Retries until a single mapper is returned; a duplicate-key ObjectNotUniqueError makes
        // the catch delete the class's mappers first.
        while (mapper == null)
        {
            try
            {
                // use a key to see if there is an existing table entry
                KeyManager<RoundRobinMapper> km = new KeyManager<RoundRobinMapper>();
                KeyQuery<RoundRobinMapper> kq = km.createKeyQuery(RoundRobinMapper.class, "ByClassName");
                KeyFieldValueList fvl = new KeyFieldValueList();
                fvl.add("m_className", className);
                kq.defineQuery(fvl);
                mapper = kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
            }
            catch (ObjectNotUniqueError ex)
            {
                deleteClassMapper(className);
            }
        }

        return mapper;
    }

    // use a non-transactional object to hold the index values
    static class Selector
    {

        // get the next index, wrapping if needed
        static synchronized int getNext(int maxIndex)
        {
            assert(maxIndex > 0);
            // The counter is shared across mappers with different list lengths, so it can be past
            // the end: at 2 with maxIndex 2 it resets and returns 0.
            if (m_nextIndex >= maxIndex)
            {
                m_nextIndex = 0;
            }
            // Post-increment returns the current index and advances the counter for the next
            // caller; synchronized keeps concurrent callers from getting the same index.
            return m_nextIndex++;
        }

        // holds the cached index
        private static int m_nextIndex = 0;

    }

    /**
     * Partition names cycled through by getPartition; set by installMapper.
     */
    private String[]    m_partitions = null;

    static final Logger m_logger = LoggerFactory.getLogger(RoundRobinMapper.class);

}
