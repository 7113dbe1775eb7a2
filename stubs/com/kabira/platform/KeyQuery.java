// Stand-in for the platform runtime: written for this project, not the platform's own code.
package com.kabira.platform;

import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;

import java.lang.reflect.Constructor;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A query on one key of a class: it matches the live objects of the class and its subclasses
 * whose fields equal the defined values (managed objects compare by identity).
 * @param <T> the queried class
 */
public class KeyQuery<T> {
    private final Class<T> m_class;
    private final KeyManager.KeyDef m_key;
    private Map<String, Object> m_values = new LinkedHashMap<>();

    KeyQuery(Class<T> cls, KeyManager.KeyDef key) {
        m_class = cls;
        m_key = key;
    }

    /**
     * Defines the values to match: those of the key's first fields (a prefix of the key).
     * @param values field names and values
     */
    public void defineQuery(KeyFieldValueList values) {
        m_values = new LinkedHashMap<>(values.values());
    }

    /**
     * Accepted; one store stands for the cluster, so it narrows nothing.
     * @param scope the scope
     */
    public void setQueryScope(QueryScope scope) {
    }

    /**
     * @param lockMode accepted, changes nothing
     * @return the first matching object, or null
     */
    public T getSingleResult(LockMode lockMode) {
        List<T> found = find(m_class);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Gets the first matching object or creates one of the queried class through the constructor
     * whose parameters are all key or extra fields (named by {@link KeyField}, else by the
     * parameter's name); the other key and extra fields are then set on it.
     * @param lockMode accepted, changes nothing
     * @param extra values of other fields for a new object, or null
     * @return the object
     * @throws ObjectNotUniqueError if the key is unique and an object of another class holds the
     *     values
     */
    public T getOrCreateSingleResult(LockMode lockMode, KeyFieldValueList extra) {
        Engine.s_lock.lock();
        try {
            List<T> found = find(m_class);
            if (!found.isEmpty()) {
                return found.get(0);
            }
            if (m_key.key().unique() && !find(m_key.declaringClass()).isEmpty()) {
                throw new ObjectNotUniqueError("Key " + m_key.key().name() + " values " + m_values
                        + " are held by an object that is not a " + m_class.getName());
            }
            Map<String, Object> values = new LinkedHashMap<>(m_values);
            if (extra != null) {
                values.putAll(extra.values());
            }
            return create(values);
        } finally {
            Engine.s_lock.unlock();
        }
    }

    /**
     * @param lockMode accepted, changes nothing
     * @return a snapshot of the matching objects, in creation order
     */
    public List<T> getResults(LockMode lockMode) {
        return find(m_class);
    }

    /**
     * @param orderedBy the order of the key's field values
     * @param lockMode accepted, changes nothing
     * @return a snapshot of the matching objects, ordered by the key's fields
     */
    public List<T> getResults(KeyOrderedBy orderedBy, LockMode lockMode) {
        Comparator<T> order = (a, b) -> {
            for (String field : m_key.key().fields()) {
                int result = compare(Reflection.read(a, field), Reflection.read(b, field));
                if (result != 0) {
                    return result;
                }
            }
            return 0;
        };
        List<T> found = find(m_class);
        found.sort(orderedBy == KeyOrderedBy.DESCENDING ? order.reversed() : order);
        return found;
    }

    /**
     * @return the number of matching objects
     */
    public int cardinality() {
        return find(m_class).size();
    }

    private <C> List<C> find(Class<C> cls) {
        List<C> found = ObjectStore.INSTANCE.extent(cls);
        found.removeIf(obj -> !matches(obj));
        return found;
    }

    private boolean matches(Object obj) {
        for (Map.Entry<String, Object> entry : m_values.entrySet()) {
            Object value = Reflection.read(obj, entry.getKey());
            Object wanted = entry.getValue();
            boolean managed = wanted != null && wanted.getClass().isAnnotationPresent(Managed.class);
            if (managed ? value != wanted : !Objects.equals(value, wanted)) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return 0;
    }

    private T create(Map<String, Object> values) {
        Constructor<?> best = null;
        for (Constructor<?> constructor : m_class.getDeclaredConstructors()) {
            if (values.keySet().containsAll(parameterNames(constructor))
                    && (best == null || constructor.getParameterCount() > best.getParameterCount())) {
                best = constructor;
            }
        }
        if (best == null) {
            throw new DataError("No constructor of " + m_class.getName() + " takes " + values.keySet());
        }
        List<String> names = parameterNames(best);
        Object[] args = new Object[names.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = values.get(names.get(i));
        }
        T obj;
        try {
            best.setAccessible(true);
            obj = m_class.cast(best.newInstance(args));
        } catch (ReflectiveOperationException e) {
            throw Reflection.unwrap(e);
        }
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (!names.contains(entry.getKey())) {
                Reflection.write(obj, entry.getKey(), entry.getValue());
            }
        }
        ObjectStore.INSTANCE.register(obj);
        return obj;
    }

    private static List<String> parameterNames(Constructor<?> constructor) {
        List<String> names = new ArrayList<>();
        for (Parameter parameter : constructor.getParameters()) {
            KeyField keyField = parameter.getAnnotation(KeyField.class);
            names.add(keyField != null ? keyField.fieldName() : parameter.getName());
        }
        return names;
    }
}
