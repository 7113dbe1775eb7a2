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
import com.tibco.ep.dtm.ha.AvailabilityZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Partition mapper that takes either a key or a field
 * as the parameter it uses to map an object to a partition.
 */
public class DynamicPartitionMapper extends ClassMapper
{

    /**
     * Either the key name or the field name selects the mapping input; the key takes precedence
     * when both are set.
     */
    private PartitionBalancer m_balancer = null;
    private String m_keyName = null;
    private String m_fieldName = null;
    private int m_fieldIndex = 0;
    /**
     * Slot index and class are resolved on first use and cached.
     */
    private String m_fieldClass = null;

    final static Logger m_logger = LoggerFactory.getLogger(HashMapper.class);

    DynamicPartitionMapper(@KeyField(fieldName = "m_className") String className)
    {
        super(className);
    }

    private static DynamicPartitionMapper createMapper(String className)
    {
        DynamicPartitionMapper mapper = null;
        // Loops until a mapper of this type exists; a mapper of another type holding the same
        // class name raises ObjectNotUniqueError.
        while (mapper == null)
        {
            try
            {
                KeyManager<DynamicPartitionMapper> km =
                        new KeyManager<DynamicPartitionMapper>();
                KeyQuery<DynamicPartitionMapper> kq =
                        km.createKeyQuery(DynamicPartitionMapper.class, "ByClassName");
                KeyFieldValueList fvl = new KeyFieldValueList();
                fvl.add("m_className", className);
                kq.defineQuery(fvl);
                mapper = kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
                break;
            }
            catch (ObjectNotUniqueError ex)
            {
                // Delete the conflicting mapper and try again.
                deleteClassMapper(className);
                continue;
            }
        }
        return mapper;
    }

    private void setFieldInfo()
    {
        // The mapped class's descriptor supplies the slot index and class that
        // ByteBuffer.getFieldData reads by.
        TypeDescriptor td = TypeDescriptor.getDescriptor(getName());
        m_fieldIndex = td.getSlotIndex(m_fieldName);
        Class<?> fieldClass = td.getSlotClass(m_fieldIndex);
        assert fieldClass != null;
        m_fieldClass = fieldClass.getName();
    }

    public String getPartition(Object obj)
    {
        if (m_keyName != null)
        {
            return m_balancer.getPartitionByKey(obj, m_keyName);
        }
        assert m_fieldName != null;
        if (m_fieldClass == null)
        {
            setFieldInfo();
        }
        assert m_fieldClass != null;
        return m_balancer.getPartitionByField(obj, m_fieldIndex, m_fieldClass);
    }

    /**
     * Install the dynamic partition mapper based on a key.
     *
     * @param className The managed class for which the partition mapper is
     * being installed.
     * @param key The name of the key defined on the managed class.
     * @param az The availability zone the mapper should use to find nodes
     *               for the mapping.
     */
    public static void installSingleMapper(final String className,
            final String key, AvailabilityZone az)
    {
        PartitionMapper.Properties mapperProps =
                new PartitionMapper.Properties(PartitionMapper.Properties.Audit.VERIFY_DEFER_INSTALL);
        DynamicPartitionMapper mapper = createMapper(className);
        // Balancer and key are set before setMapper so the mapper is complete when it is
        // installed.
        mapper.m_balancer = PartitionBalancer.find(az);
        mapper.m_keyName = key;
        m_logger.debug("Setting mapper for class {}", mapper.toString());
        PartitionMapper oldMapper =
                PartitionManager.setMapper(className, mapper, mapperProps);
        Utils.cleanupOldMapper(oldMapper, mapper);
    }

    /**
     * Install the dynamic partition mapper based on a field.
     *
     * @param className The managed class for which the partition mapper is
     * being installed.
     * @param fieldName The name of the field of the managed class.
     * @param az The availability zone the mapper should use to find nodes
     *               for the mapping.
     */
    public static void installSingleFieldMapper(final String className,
            final String fieldName, AvailabilityZone az)
    {
        PartitionMapper.Properties mapperProps =
                new PartitionMapper.Properties(PartitionMapper.Properties.Audit.VERIFY_DEFER_INSTALL);
        DynamicPartitionMapper mapper = createMapper(className);
        mapper.m_balancer = PartitionBalancer.find(az);
        mapper.m_keyName = null;
        mapper.m_fieldName = fieldName;
        mapper.m_fieldClass = null;
        m_logger.debug("Setting mapper for class {}", mapper.toString());
        PartitionMapper oldMapper =
                PartitionManager.setMapper(className, mapper, mapperProps);
        Utils.cleanupOldMapper(oldMapper, mapper);
    }

    public static void auditMapper(final String className, final String keyName)
            throws ConfigurationException
    {
        // Only checks that the key is valid; nothing is installed.
        Utils.validateKey(className, keyName);
    }

    @Override
    public Partition findPartition(Object data)
    {
        ByteBuffer buf = new ByteBuffer();
        if (m_keyName != null)
        {
            // Key values are serialized with UTF-8 length-prefixed strings and arrays are
            // rejected; the other path accepts arrays.
            buf.getKeyData(data);
        }
        else
        {
            assert m_fieldName != null;
            buf.getObjectData(data);
        }
        // Only the first position() bytes are meaningful; the backing array may be longer.
        return m_balancer.findPartition(buf.array(), buf.position());
    }
}
