package com.tibco.ep.dtm.ha.routing;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ResourceUnavailableException;
import com.kabira.platform.annotation.Asynchronous;
import com.kabira.platform.annotation.Managed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides methods to process incoming requests for a distributed
 * router. It looks up the {@link RouterHelper} objects for the router name
 * and forwards the request to them.
 */
@Managed
class Dispatcher {
    private static final Logger _LOGGER = LoggerFactory.getLogger(Dispatcher.class);
    /**
     * Read once when the class loads; later changes to these system properties are not seen here.
     */
    private static final String NODE_NAME = System.getProperty("com.kabira.platform.node.name");
    private static final String ENGINE_NAME = System.getProperty("com.kabira.platform.engine.name");

    /**
     * Process a request asynchronously.
     * @param routerName name of the target router
     * @param nodeName name of the node the request came from
     * @param payload request data
     */
    @Asynchronous
    public void processAsyncRequest(final String routerName, final String nodeName, byte[] payload) {
        _LOGGER.trace("processAsyncRequest from node {} called on engine {}", nodeName,
                System.getProperty("com.kabira.platform.engine.name"));
        _processRequest(routerName, nodeName, payload);
    }

    /**
     * Process a request synchronously.
     * @param routerName name of the target router
     * @param nodeName name of the node the request came from
     * @param payload request data
     * @throws ResourceUnavailableException if no router could process the request
     */
    public void processRequest(final String routerName, final String nodeName, byte[] payload) {
        _LOGGER.trace("processRequest from node {} called on engine {}", nodeName,
                System.getProperty("com.kabira.platform.engine.name"));
        _processRequest(routerName, nodeName, payload);
    }

    /**
     * Shared by the synchronous and asynchronous entry points. It throws only when no helper for
     * routerName accepted the request.
     */
    private void _processRequest(final String routerName, final String nodeName, byte[] payload) {
        // Get router proxies for routerName on this engine
        final KeyManager<RouterHelper> km = new KeyManager<RouterHelper>();
        final KeyQuery<RouterHelper> kq = km.createKeyQuery(RouterHelper.class, RouterHelper.KEY_NAME);
        final KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_routerName", routerName);
        kq.defineQuery(fvl);
        // Try find one that can process this request
        boolean found = false;
        ResourceUnavailableException routerException = null;
        RouterUnavailableHelper.Code exceptionCode = RouterUnavailableHelper.Code.NONE;
        // The loop stops at the first helper that processes the request. Failures from helpers
        // tried before it are discarded.
        for ( RouterHelper router : kq.getResults(LockMode.READLOCK)) {
            try {
                router.processRequest(nodeName, payload);
                found = true;
                break;
            }
            catch (ResourceUnavailableException e) {
                _LOGGER.trace("Router {} not available on engine {}: {}",
                        new Object[]{routerName, ENGINE_NAME, e.getMessage(), e});
                RouterUnavailableHelper.Code currentCode = null;
                // Create or get reason for failure
                if (StartingEngineHelper.isEngineStarting(router.getEngineName())) {
                    currentCode = RouterUnavailableHelper.Code.ENGINE_START_IN_PROGRESS;
                    e = new ResourceUnavailableException(RouterUnavailableHelper.getRouterUnavailableMessage(routerName,
                            System.getProperty("com.kabira.platform.node.name"), currentCode));
                }
                else {
                    currentCode = RouterUnavailableHelper.getCode(e);
                }
                // Choose the exception with the "highest" priority (other exceptions may be caught subsequently)
                if ( (routerException == null) ||
                        (currentCode.compareTo(exceptionCode) > 0) ) {
                    routerException = e;
                    exceptionCode = currentCode;
                }
            }
        }
        // No router processed the request
        if ( !found ) {
            // No helper matched the router name at all. Report either a local engine start in
            // progress or ROUTER_DOES_NOT_EXIST.
            if ( routerException == null ) {
                // create the exception
                if ( StartingEngineHelper.isEngineStarting() ) {
                    exceptionCode = RouterUnavailableHelper.Code.ENGINE_START_IN_PROGRESS;
                }
                else {
                    exceptionCode = RouterUnavailableHelper.Code.ROUTER_DOES_NOT_EXIST;
                }
                routerException = new ResourceUnavailableException(RouterUnavailableHelper.getRouterUnavailableMessage(routerName,
                        NODE_NAME, exceptionCode));
            }
            _LOGGER.trace("Router {} not available on node {}: {}",
                    new Object[]{routerName, NODE_NAME, routerException.getMessage(), routerException});
            // throw the exception
            throw routerException;
        }
    }
}
