// Stand-in for the platform runtime: written for this project, not the platform's own code.
package com.kabira.platform;

import com.kabira.platform.highavailability.PartitionManager;
import com.kabira.platform.highavailability.PartitionMapper;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The one store of live managed objects, in creation order, by identity.
 */
final class ObjectStore {
    private static final Logger logger = LoggerFactory.getLogger(ObjectStore.class);

    static final ObjectStore INSTANCE = new ObjectStore();

    private final Map<Object, Long> m_ids = new IdentityHashMap<>();
    private final Map<Long, Object> m_live = new LinkedHashMap<>();
    private long m_nextId = 1;

    private ObjectStore() {
    }

    /**
     * Adds the object if it is not live yet and logs the partition its class's mapper gives it.
     */
    void register(Object obj) {
        if (!add(obj)) {
            return;
        }
        PartitionMapper mapper = PartitionManager.mapperFor(obj.getClass());
        if (mapper != null) {
            logger.info("{}@{} is in partition {}", obj.getClass().getName(),
                    Integer.toHexString(System.identityHashCode(obj)), mapper.getPartition(obj));
        }
    }

    private synchronized boolean add(Object obj) {
        if (m_ids.containsKey(obj)) {
            return false;
        }
        long id = m_nextId++;
        m_ids.put(obj, id);
        m_live.put(id, obj);
        return true;
    }

    synchronized void remove(Object obj) {
        Long id = m_ids.remove(obj);
        if (id != null) {
            m_live.remove(id);
        }
    }

    synchronized boolean contains(Object obj) {
        return obj != null && m_ids.containsKey(obj);
    }

    @SuppressWarnings("unchecked")
    synchronized <T> List<T> extent(Class<T> cls) {
        List<T> objects = new ArrayList<>();
        for (Object obj : m_live.values()) {
            if (cls.isInstance(obj)) {
                objects.add((T) obj);
            }
        }
        return objects;
    }

    synchronized byte[] reference(Object obj) {
        Long id = m_ids.get(obj);
        if (id == null) {
            throw new DataError("Not a live managed object: " + obj.getClass().getName());
        }
        return java.nio.ByteBuffer.allocate(Long.BYTES).putLong(id).array();
    }

    synchronized Object resolve(byte[] ref) {
        return m_live.get(java.nio.ByteBuffer.wrap(ref).getLong());
    }
}
