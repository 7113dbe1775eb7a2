package com.tibco.ep.dtm.ha.mappers;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.KeyList;
import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.highavailability.PartitionMapper;

/**
 * Abstract base class to find the destination partition for an object.
 * Mappers are keyed by the name of the class they map.
 */
@KeyList
(
    keys =
    {
        @Key
        (
            name = "ByClassName",
            unique = true,
            ordered = false,
            fields = { "m_className" }
        )
    }
)
public abstract class ClassMapper extends PartitionMapper
{
    // The unique ByClassName key holds at most one mapper per class name, whatever the subclass.
    private final String m_className;

    protected ClassMapper(@KeyField(fieldName = "m_className") String className)
    {
        m_className = className;
    }

    /**
     * Get the name of the mapper
     */
    public String getName()
    {
        return m_className;
    }

    /**
     * Get the mapper as a string
     */
    @Override
    public String toString()
    {
        return m_className;
    }

    /**
     * Find a class mapper.
     */
    public static ClassMapper findMapper(String className)
    {
        KeyManager<ClassMapper> km = new KeyManager<ClassMapper>();
        KeyQuery<ClassMapper> kq = km.createKeyQuery(ClassMapper.class, "ByClassName");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_className", className);
        kq.defineQuery(fvl);
        // Returns null when no mapper exists for the class name.
        return kq.getSingleResult(LockMode.READLOCK);
    }

    /**
     * Delete a class mapper. This is used internally.
     */
    protected static void deleteClassMapper(String className)
    {
        // Removes the mapper of any subclass holding this class name, under a write lock;
        // createMapper uses this to clear a conflict before retrying.
        KeyManager<ClassMapper> km = new KeyManager<ClassMapper>();
        KeyQuery<ClassMapper> kq = km.createKeyQuery(ClassMapper.class, "ByClassName");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_className", className);
        kq.defineQuery(fvl);
        ClassMapper mapper = kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
        ManagedObject.delete(mapper);
    }

    /**
     * Find a single destination partition based on the object.
     * @param data Object on which the operation is being performed.
     */
    public abstract Partition findPartition(Object data);
}
