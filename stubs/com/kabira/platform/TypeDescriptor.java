// Stand-in for the platform runtime: written for this project, not the platform's own code.
package com.kabira.platform;

import com.kabira.platform.annotation.Managed;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Describes the slots of a managed type: its instance fields, superclass fields first, so a base
 * class's slot indices hold in its subclasses.
 */
public class TypeDescriptor {
    private final List<Field> m_slots;

    private TypeDescriptor(Class<?> cls) {
        m_slots = Reflection.slots(cls);
    }

    /**
     * @param className the class name
     * @return the descriptor of the class
     * @throws DataError if the class is unknown or not managed
     */
    public static TypeDescriptor getDescriptor(String className) {
        Class<?> cls;
        try {
            cls = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new DataError("Unknown type " + className);
        }
        if (!cls.isAnnotationPresent(Managed.class)) {
            throw new DataError("Type " + className + " is not managed");
        }
        return new TypeDescriptor(cls);
    }

    /**
     * @param fieldName a field name
     * @return the slot index of the field
     * @throws NoSuchFieldError if the type has no such field
     */
    public int getSlotIndex(String fieldName) {
        for (int i = m_slots.size() - 1; i >= 0; i--) {
            if (m_slots.get(i).getName().equals(fieldName)) {
                return i;
            }
        }
        throw new NoSuchFieldError(fieldName);
    }

    /**
     * @param index a slot index
     * @return the declared type of the field in that slot
     */
    public Class<?> getSlotClass(int index) {
        return m_slots.get(index).getType();
    }
}
