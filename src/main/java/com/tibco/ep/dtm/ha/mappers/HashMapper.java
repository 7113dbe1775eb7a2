/*
 * Routes each managed object to one of a fixed list of partitions by hashing a single configured
 * field. installSingleMapper finds or creates the one mapper stored for a class under its
 * ByClassName key, sets the field name and partition list, and registers it with PartitionManager.
 * The field's slot index and class come from the type descriptor, either at install time or, when
 * deferred, on the first getPartition call. getPartition and findPartition both hash bytes with
 * MurmurHash3 and take the non-negative hash modulo the partition count, so equal bytes give the
 * same partition while the list is unchanged.
 */
package com.tibco.ep.dtm.ha.mappers;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ObjectNotUniqueError;
import com.kabira.platform.TypeDescriptor;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.highavailability.PartitionManager;
import com.kabira.platform.highavailability.PartitionMapper;
import com.kabira.platform.switchconfig.ConfigurationException;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Hash mapper implementation.
 *
 */
public class HashMapper extends ClassMapper
{
    @Override
	public String getPartition(Object obj)
    {
        ByteBuffer buf = new ByteBuffer();

        assert(m_fieldName != null);
        // A null field class means installSingleMapper deferred resolution, so the slot index and
        // class are resolved here on first use.
        if(m_fieldClass == null)
        {
            setFieldInfo();
        }
        assert(m_fieldClass != null);
        buf.getFieldData(obj,m_fieldIndex,m_fieldClass);

        // Masking clears the sign bit so the modulo below is never negative: a hash of -5 becomes
        // 2147483643, which with 4 partitions gives index 3, whereas -5 % 4 would be -1.
        int hash = MurmurHash3.hash(buf.array(), buf.position()) & 0x7fffffff;
        // An empty partition array makes this modulo throw ArithmeticException.
        int idx = hash % m_staticPartitions.length;
        assert(idx >= 0 && idx < m_staticPartitions.length);

        return m_staticPartitions[idx];
    }

    public static void installSingleMapper(boolean deferMappings,
            String            className,
            String            fieldName,
            String[]        partitions)
    {
        PartitionMapper.Properties mapperProps =
            new PartitionMapper.Properties(PartitionMapper.Properties.Audit.VERIFY_DEFER_INSTALL);
        HashMapper mapper = createMapper(className);
        mapper.m_fieldName = fieldName;
        mapper.m_staticPartitions = partitions;
        // Leaving the class null is the signal getPartition checks before resolving the field
        // lazily.
        if(deferMappings)
        {
            mapper.m_fieldClass = null;
        }
        else
        {
            mapper.setFieldInfo();
        }

        m_logger.debug("Setting mapper for class {}",mapper.toString());
        PartitionMapper oldMapper = PartitionManager.setMapper(className, mapper, mapperProps);
        Utils.cleanupOldMapper(oldMapper,mapper);
    }

    public static void auditMapper(String className, String fieldName)
       throws ConfigurationException
    {
        Utils.validateField(className, fieldName);
    }

    @Override
	public Partition findPartition(Object data)
    {
        ByteBuffer buf = new ByteBuffer();
        // Unlike getPartition, this hashes the bytes ByteBuffer builds from the whole data
        // argument, not the configured field.
        buf.getObjectData(data);
        // The array reference is read once, so the length and the lookup use the same array.
        String[] partitions = m_staticPartitions;

        int hash = MurmurHash3.hash(buf.array(), buf.position()) & 0x7fffffff;
        int idx = hash % partitions.length;
        assert(idx >= 0 && idx < partitions.length);
        return PartitionManager.getPartition(partitions[idx]);
    }

    @Override
    public String toString()
    {
        return "HashMapper [m_fieldName=" + m_fieldName + ", m_fieldIndex="
                + m_fieldIndex + ", m_fieldClass=" + m_fieldClass
                + ", m_staticPartitions=" + Arrays.toString(m_staticPartitions) + "]";
    }

    HashMapper(@KeyField(fieldName="m_className")
        String className)
    {
        super(className);
    }

    // create a partition mapper
    private static HashMapper createMapper(String className)
    {
        HashMapper mapper = null;

        // getOrCreateSingleResult throws ObjectNotUniqueError when more than one mapper matches
        // the class name; the catch calls deleteClassMapper for it and the loop retries until a
        // single mapper comes back.
        while (mapper == null)
        {
            try
            {
                // use a key to see if there is an existing table entry
                KeyManager<HashMapper> km = new KeyManager<HashMapper>();
                KeyQuery<HashMapper> kq = km.createKeyQuery(HashMapper.class, "ByClassName");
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


    // compute the field information from the name
    private void setFieldInfo()
    {
        // Looks up m_fieldName's slot in the mapped type and stores the slot's class name, which
        // getFieldData needs together with the index.
        TypeDescriptor td = TypeDescriptor.getDescriptor(getName());
        m_fieldIndex = td.getSlotIndex(m_fieldName);
        Class<?> fieldClass = td.getSlotClass(m_fieldIndex);
        assert(fieldClass != null);
        m_fieldClass = fieldClass.getName();
    }

    /**
     * Name of the hashed field; set by installSingleMapper before any lookup.
     */
    private String   m_fieldName     = null;
    private int        m_fieldIndex = 0;
    /**
     * Null until the field is resolved; getPartition tests it to decide whether to resolve.
     */
    private String m_fieldClass = null;
    private String[]     m_staticPartitions = null;

    static final Logger m_logger = LoggerFactory.getLogger(HashMapper.class);

}
