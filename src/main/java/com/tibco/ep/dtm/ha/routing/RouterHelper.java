package com.tibco.ep.dtm.ha.routing;

import com.kabira.internal.Pinned;
import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sprite to carry the name of a router and the local router instance in the local engine.
 *
 */
@Managed
@Key(
        name = RouterHelper.KEY_NAME,
        fields = {"m_routerName", "m_engineName"},
        unique = true,
        ordered = true
)
class RouterHelper {
    private static final Logger m_logger = LoggerFactory.getLogger(RouterHelper.class);

    public static final String KEY_NAME = "ByRouterEngine";

    // This can be null. processRequest checks it and drops the request with a warning.
    Router m_router;

    final String m_routerName;

    final String m_engineName;

    RouterHelper(@KeyField(fieldName = "m_routerName") String routerName,
                 @KeyField(fieldName = "m_engineName") String engineName) {
        m_routerName = routerName;
        m_engineName = engineName;
    }

    static RouterHelper getOrCreate(Router router) {
        KeyManager<RouterHelper> km = new KeyManager<RouterHelper>();
        KeyQuery<RouterHelper> kq = km.createKeyQuery(RouterHelper.class, KEY_NAME);

        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_routerName", router.m_routerName);
        fvl.add("m_engineName", router.m_engineName);
        kq.defineQuery(fvl);

        KeyFieldValueList additionalFields = new KeyFieldValueList();
        // The router is supplied as an initial field, so it is set only on a newly created helper.
        additionalFields.add("m_router", router);

        RouterHelper helper = kq.getOrCreateSingleResult(LockMode.READLOCK, additionalFields);
        // An existing helper whose router was cleared is re-attached to the caller's router. A
        // non-null router is never replaced.
        if (helper.m_router == null) {
            helper.m_router = router;
        }

        return helper;
    }

    /**
     * Get the name of the engine for this local router.
     *
     * @return The name of the engine this router lives in
     */
    String getEngineName() {
        return m_engineName;
    }

    /**
     * Process the request by delegating to the router.
     *
     * @param sourceNode  The source node from which the request originated
     * @param data        The data associated with the request
     */
    @Pinned
    void processRequest(String sourceNode, byte[] data) {
        m_logger.trace("processRequest from node {} called on engine {}", sourceNode, System.getProperty("com.kabira.platform.engine.name"));
        if (m_router != null){
            m_router.processRequest(sourceNode, data);
        } else {
            // The request is dropped here, not retried, and the caller sees no exception.
            m_logger.warn("Cannot call processRequest from node {} on engine {} - router {} no-longer exists", sourceNode, System.getProperty("com.kabira.platform.engine.name"), m_routerName);
        }
    }

}
