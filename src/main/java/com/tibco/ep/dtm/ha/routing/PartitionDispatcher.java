package com.tibco.ep.dtm.ha.routing;

import com.kabira.internal.Pinned;
import com.kabira.platform.CacheManager;
import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;
import com.kabira.platform.highavailability.Partition;
import com.kabira.platform.highavailability.PartitionManager;
import com.kabira.platform.highavailability.PartitionMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class extends the dispatcher class and provides a means to route
 * requests to a named partition. One partition dispatcher exists for each
 * partition routed to. The dispatcher objects reside in a shared
 * memory cache.
 */
@Key(name=PartitionDispatcher.KEY_NAME, fields={"m_partitionName"}, unique=true, ordered=true)
public class PartitionDispatcher extends Dispatcher {
    // Unique key, so there is one dispatcher per partition name, created on demand by get.
    static final String KEY_NAME = "ByPartitionName";
    private static final String CACHE_NAME = "Distributed Router Partition Dispatching";
    static final Logger m_logger = LoggerFactory.getLogger(PartitionDispatcher.class);

    protected final String m_partitionName;

    // One object per engine name. It serves as the handle on which localCreatePartitionNotifier is
    // invoked for a chosen engine.
    @Managed
    @Key(name="ByEngine", fields={"engine"}, unique=true)
    public static class OnEngine {
        private final String engine;
        OnEngine(@KeyField(fieldName="engine") String engine) { this.engine = engine; }
        public static OnEngine getOrCreate(final String engine) {
            final KeyManager<OnEngine> km = new KeyManager<OnEngine>();
            final KeyQuery<OnEngine> kq = km.createKeyQuery(OnEngine.class,"ByEngine");
            final KeyFieldValueList fvl = new KeyFieldValueList();
            fvl.add("engine", engine);
            kq.defineQuery(fvl);
            return kq.getOrCreateSingleResult(LockMode.READLOCK, null);
        }
        @Pinned
        void localCreatePartitionNotifier(final String partitionName) {
            final Partition p = PartitionManager.getPartition(partitionName);
            p.setNotifier(new PartitionNotifier());
        }
        /**
         * Create the notifier through the OnEngine object for the administration engine
         * @param partitionName
         */
        static void createPartitionNotifier(final String partitionName) {
            // The notifier is always installed through the object for "System::administration",
            // whichever engine calls this.
            getOrCreate("System::administration").localCreatePartitionNotifier(partitionName);
        }
    }

    @Override
    public void processRequest(final String routerName, final String nodeName, final byte[] buffer) {
        super.processRequest(routerName, nodeName, buffer);
    }

    PartitionDispatcher(@KeyField(fieldName="m_partitionName") String partitionName) {
        m_partitionName = partitionName;
    }

    private static void installMapper() {
        final PartitionMapper.Properties mapperProps = new PartitionMapper.Properties(PartitionMapper.Properties.Audit.VERIFY_PARTITIONING);
        final Mapper mapper = new Mapper();
        m_logger.debug("Installing mapper for PartitionDispatcher on engine {}", System.getProperty("com.kabira.platform.engine.name"));
        // setMapper returns the mapper it replaces. Deleting it means repeated installs do not
        // accumulate old mappers.
        final PartitionMapper oldMapper = PartitionManager.setMapper(PartitionDispatcher.class,
                mapper,
                mapperProps);
        if(!ManagedObject.isEmpty(oldMapper)) ManagedObject.delete(oldMapper);
    }

    private static class Mapper extends PartitionMapper {
        @Override
        public String getPartition(Object obj){
            assert(obj instanceof PartitionDispatcher);
            PartitionDispatcher pd = (PartitionDispatcher)obj;
            return pd.m_partitionName;
        }
    }

    /**
     * Get dispatcher for partition
     * 
     * @param partitionName
     * @return PartitionDispatcher for given partition
     */
    static PartitionDispatcher get(String partitionName) {
        // Install the mapper only if the class is not partitioned yet
        final boolean partitioned = ManagedObject.isPartitioned(PartitionDispatcher.class);
        if (!partitioned) {
            // This runs only while the class is not yet partitioned, so the mapper is installed
            // once, with the notifier of the first partition name.
            installMapper();
            Partition p = PartitionManager.getPartition(partitionName);
            // The notifier is set only if the partition is known here. For a partition name that
            // does not resolve, no notifier is installed.
            if (p != null) PartitionDispatcher.OnEngine.createPartitionNotifier(partitionName);
        }
        final KeyManager<PartitionDispatcher> km = new KeyManager<PartitionDispatcher>();
        final KeyQuery<PartitionDispatcher> kq = km.createKeyQuery(PartitionDispatcher.class, KEY_NAME);
        final KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_partitionName", partitionName);
        kq.defineQuery(fvl);
        // An existing dispatcher is returned with the one lookup; a later partition name gets its
        // notifier when its dispatcher is first created.
        final PartitionDispatcher existing = kq.getSingleResult(LockMode.READLOCK);
        if (existing != null) {
            return existing;
        }
        if (partitioned) {
            PartitionDispatcher.OnEngine.createPartitionNotifier(partitionName);
        }
        // The dispatcher is created on first use of a partition name, and the mapper places the
        // new object in that partition.
        return kq.getOrCreateSingleResult(LockMode.READLOCK, null);
    }

    /**
     * An notifier that flushes the partition dispatcher if a partition (that is for it's partition) becomes active again
     */
    private static class PartitionNotifier extends com.kabira.platform.highavailability.PartitionNotifier {
        @Override
        protected void stateChange(final Partition oldPartition, final Partition newPartition) {
            // Scans every dispatcher. Only those whose name matches a partition that has just
            // become ACTIVE are flushed from the cache.
            final Iterable<PartitionDispatcher> dispatchers = ManagedObject.extent(PartitionDispatcher.class); 
            for(PartitionDispatcher dispatcher:dispatchers){
                // a state change will be found for the same partition that this dispatcher is using
                if(dispatcher.m_partitionName.equals(newPartition.getName()) && newPartition.getCurrentState() == Partition.State.ACTIVE) {
                    m_logger.debug("Flushing partition dispatcher {}", oldPartition.getName());
                    CacheManager.CacheFlusher.flush(dispatcher);
                }
            }
        }
    }
    /**
     * Initialize the cache that holds PartitionDispatcher instances.
     */
    public static void initialize() {
        PartitionDispatcher.m_logger.debug("Initializing PartitionDispatcher resources for this JVM");
        CacheManager.Cache cache = CacheManager.getOrCreateCache(CACHE_NAME);
        cache.addClass(PartitionDispatcher.class);
        cache.setSizePercent(100);
    }
}
