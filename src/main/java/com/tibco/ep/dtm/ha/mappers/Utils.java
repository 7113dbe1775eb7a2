package com.tibco.ep.dtm.ha.mappers;

import com.kabira.platform.DataError;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyUnknownKeyNameError;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.TypeDescriptor;
import com.kabira.platform.highavailability.PartitionMapper;
import com.kabira.platform.switchconfig.ConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Utils
{
    private static final Logger _LOGGER = LoggerFactory.getLogger(Utils.class);

    private Utils()
    {
        // do nothing
    }

    /**
     * Loads the class first so that the type can be registered before its descriptor is looked up.
     * A missing class is ignored here, and the descriptor lookup below decides the outcome. A type
     * unknown there fails with ConfigurationException.
     */
    public static TypeDescriptor validateType(final String typeName) throws ConfigurationException
    {
        // Force the class to be loaded
        try
        {
            Class.forName(typeName);
        }
        catch (ClassNotFoundException e)
        {
            //do nothing
        }

        try
        {
            return TypeDescriptor.getDescriptor(typeName);
        }
        catch (DataError ex)
        {
            _LOGGER.warn("type {} not found in shared memory", typeName);
            throw new ConfigurationException("Cannot find type " + typeName + " in shared memory.", ex);
        }
    }

    /**
     * Validate the key name for the type.
     *
     * @param typeName The type name, e.g. "MyNamespace.MyType"
     * @param keyName The key name being tested.
     * @throws ConfigurationException thrown when the type is not known or if the key is not declared in the type.
     */
    public static void validateKey(final String typeName, final String keyName) throws ConfigurationException
    {
        // ensure type exists
        validateType(typeName);

        try
        {
            // Try to create a dummy key query object
            final KeyManager<ManagedObject> km = new KeyManager<>(); // KeyManager parameterised with supertype
            // The query object is discarded. Only the KeyUnknownKeyNameError matters, and it
            // becomes a ConfigurationException.
            km.createKeyQuery(typeName, keyName);
        }
        catch (KeyUnknownKeyNameError ex)
        {
            throw new ConfigurationException("Illegal key " + keyName + " for type " + typeName, ex);
        }
    }

    /**
     * Validate the field name for the type.
     *
     * @param typeName The type name, e.g. "MyNamespace.MyType"
     * @param fieldName The field name being tested.
     * @throws ConfigurationException thrown when the type is not known or if the field is not declared in the type.
     */
    public static void validateField(final String typeName, final String fieldName) throws ConfigurationException
    {
        // Get the descriptor
        TypeDescriptor td = validateType(typeName);

        try
        {
            // Check for field
            int slotIndex = td.getSlotIndex(fieldName);

            // Check field type
            Class<?> fieldType = td.getSlotClass(slotIndex);
            // The field must exist and its slot class must be accepted by
            // ByteBuffer.supportedType. Either failure is reported as a ConfigurationException.
            if (!ByteBuffer.supportedType(fieldType))
            {

                throw new ConfigurationException("Unsupported field type " + fieldType.getName() + " in field " + fieldName + " for type " + typeName);
            }
        }
        catch (NoSuchFieldError ex)
        {
            throw new ConfigurationException("Illegal field " + fieldName + " for type " + typeName, ex);
        }
    }

    /**
     * Deletes oldMapper only when it is non-null and not equal to newMapper. An old ClassMapper
     * whose name differs from the new one is kept. Any other differing mapper is deleted.
     * newMapper must be non-null whenever oldMapper is non-null and differs, because its toString
     * and getName are called.
     */
    public static void cleanupOldMapper(PartitionMapper oldMapper, ClassMapper newMapper)
    {
        if ((oldMapper != null) && !oldMapper.equals(newMapper))
        {
            _LOGGER.debug("cleanup: oldMapper {}, newMapper {}", oldMapper.toString(), newMapper.toString());
            if (ClassMapper.class.isAssignableFrom(oldMapper.getClass()))
            {
                ClassMapper om = (ClassMapper)oldMapper;
                if (!om.getName().equals(newMapper.getName()))
                {
                    _LOGGER.debug("Skipping delete of old mapper {}", oldMapper.toString());
                    return;
                }
            }
            _LOGGER.info("Deleting old mapper {}", oldMapper.toString());
            ManagedObject.delete(oldMapper);
        }
    }
}
