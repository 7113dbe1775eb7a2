// Stand-in for the platform runtime: written for this project, not the platform's own code.
package com.kabira.platform;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Field access for the store: fields of any visibility, found up the class hierarchy.
 */
final class Reflection {
    /** Instance fields of a class, superclass fields first. */
    private static final ClassValue<List<Field>> s_slots = new ClassValue<>() {
        @Override
        protected List<Field> computeValue(Class<?> type) {
            List<Field> slots = new ArrayList<>();
            if (type.getSuperclass() != null) {
                slots.addAll(get(type.getSuperclass()));
            }
            for (Field field : type.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    slots.add(field);
                }
            }
            return Collections.unmodifiableList(slots);
        }
    };

    private Reflection() {
    }

    static List<Field> slots(Class<?> cls) {
        return s_slots.get(cls);
    }

    static Field field(Class<?> cls, String name) {
        List<Field> slots = slots(cls);
        // from the end, so that a subclass's field comes before one it hides
        for (int i = slots.size() - 1; i >= 0; i--) {
            if (slots.get(i).getName().equals(name)) {
                return slots.get(i);
            }
        }
        throw new NoSuchFieldError(cls.getName() + "." + name);
    }

    static Object get(Field field, Object obj) {
        try {
            return field.get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object read(Object obj, String name) {
        return get(field(obj.getClass(), name), obj);
    }

    static void write(Object obj, String name, Object value) {
        try {
            field(obj.getClass(), name).set(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The unchecked exception to throw for a failed reflective call: the call's own one if it
     * threw an unchecked exception (errors are thrown here), else a wrapper.
     */
    static RuntimeException unwrap(ReflectiveOperationException e) {
        if (e instanceof InvocationTargetException) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                return (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
        }
        return new IllegalStateException(e);
    }
}
