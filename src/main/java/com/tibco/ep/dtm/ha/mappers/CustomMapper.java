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

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mapper that asks a static method of an application class for the partition of an object: the
 * method takes the object and returns the partition name.
 */
public class CustomMapper extends ClassMapper
{
    private String m_methodClassName = null;
    private String m_methodName = null;

    static final Logger m_logger = LoggerFactory.getLogger(CustomMapper.class);

    CustomMapper(@KeyField(fieldName = "m_className") String className)
    {
        super(className);
    }

    /**
     * Find the static method of one parameter with the given name.
     *
     * @throws ReflectiveOperationException if the class or method does not exist
     */
    public static Method findMethod(String className, String methodName) throws ReflectiveOperationException
    {
        for (Method method : Class.forName(className).getDeclaredMethods())
        {
            if (method.getName().equals(methodName) && Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == 1)
            {
                method.setAccessible(true);
                return method;
            }
        }
        throw new NoSuchMethodException(className + "." + methodName);
    }

    /**
     * Install the custom mapper for a managed class.
     *
     * @param className The managed class being mapped.
     * @param methodClassName The class that holds the static method.
     * @param methodName The static method returning the partition name of an object.
     */
    public static void installMapper(String className, String methodClassName, String methodName)
    {
        PartitionMapper.Properties mapperProps =
                new PartitionMapper.Properties(PartitionMapper.Properties.Audit.VERIFY_DEFER_INSTALL);
        CustomMapper mapper = createMapper(className);
        mapper.m_methodClassName = methodClassName;
        mapper.m_methodName = methodName;
        m_logger.debug("Setting mapper for class {}", mapper.toString());
        PartitionMapper oldMapper = PartitionManager.setMapper(className, mapper, mapperProps);
        Utils.cleanupOldMapper(oldMapper, mapper);
    }

    @Override
    public String getPartition(Object obj)
    {
        try
        {
            return (String) findMethod(m_methodClassName, m_methodName).invoke(null, obj);
        }
        catch (InvocationTargetException ex)
        {
            throw new IllegalStateException(ex.getCause());
        }
        catch (ReflectiveOperationException ex)
        {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public Partition findPartition(Object data)
    {
        return PartitionManager.getPartition(getPartition(data));
    }

    private static CustomMapper createMapper(String className)
    {
        CustomMapper mapper = null;
        while (mapper == null)
        {
            try
            {
                KeyManager<CustomMapper> km = new KeyManager<CustomMapper>();
                KeyQuery<CustomMapper> kq = km.createKeyQuery(CustomMapper.class, "ByClassName");
                KeyFieldValueList fvl = new KeyFieldValueList();
                fvl.add("m_className", className);
                kq.defineQuery(fvl);
                mapper = kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
            }
            catch (ObjectNotUniqueError ex)
            {
                // Delete the mapper of another type holding this class name and try again.
                deleteClassMapper(className);
            }
        }
        return mapper;
    }
}
