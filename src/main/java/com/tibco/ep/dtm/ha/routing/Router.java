package com.tibco.ep.dtm.ha.routing;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ResourceUnavailableException;
import com.kabira.platform.Shutdown;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.Managed;
import com.tibco.ep.dtm.ha.State;

/**
 * Class representing a message router.  Requests are delivered to a router through a dispatcher.
 */
@Managed
@Key(
        name = Router.KEY_NAME,
        fields = {"m_routerName", "m_engineName"},
        unique = true,
        ordered = true
)
public abstract class Router {

    // Every router starts unconfigured, and sendRequest rejects all requests until configure()
    // moves it to CONFIGURED.
    private State state = State.INITIAL;

    // This key pairs the router name with the engine name, so one router name can exist once in
    // each engine. RouterHelper uses the same key name and the same fields.
    public static final String KEY_NAME = "ByRouterEngine";

    /**
     * Class to hold statistical information about a Router
     */
    public static class Stats {

        /**
         * The total number of tuples sent through the router since it was created
         */
        public int totalTuplesRouted;


        /**
         * The total number of queued messages
         */
        public int totalQueuedTuples;

        /**
         * The current number of messages in the queue
         */
        public int currentQueuedTuples;

        /**
         * The number of discarded messages
         */
        public int discardedQueuedTuples;

        /**
         * The number of messages that were successfully dispatched from the message queue
         */
        public int flushedQueuedTuples;


    }



    /**
     * The actual name that the caller has provided the router.  Used as the lookup key.
     */
    protected final String m_routerName;

    /**
     * The name of the engine on which this router exists
     */
    protected final String m_engineName;

    /**
     * The name of the local node on which this router exists
     */
    private final String m_nodeName;

    /**
     * Base constructor.  Creates the router helper sprite for this router.
     *
     * @param routerName The name of the router.  Used as the lookup key.
     */
    protected Router(String routerName) {
        m_routerName = routerName;
        // The engine name comes from a system property. getRouter reads the same property, so a
        // lookup finds only routers created in the calling engine.
        m_engineName = System.getProperty("com.kabira.platform.engine.name");
        m_nodeName = System.getProperty("com.kabira.platform.node.name");
        // The helper is fetched or created under the same name and engine key. If a helper already
        // exists, it keeps its existing router unless that reference is null.
        RouterHelper helper = RouterHelper.getOrCreate(this);
        // Set these objects to be deleted on shutdown; they will only get
        // deleted on shutdown if they haven't already been deleted
        Shutdown.deleteOnExit(helper);
        // Both the helper and the router are registered. Either one is deleted at shutdown only if
        // it still exists then.
        Shutdown.deleteOnExit(this);
    }

    /**
     * Accessor for the name of the router.
     *
     * @return The name of the router
     */
    public String getRouterName() {
        return m_routerName;
    }

    /**
     * Get the type of the Router.
     *
     * @return the type of the Router
     */
    public abstract String getRouterType();

    /**
     * Accessor for the router availability zone.
     *
     * @return The router availability zone.  The base implementation returns an empty string.
     */
    public String getRouterAvailabilityZone() {
        // Subclasses that belong to a zone override this method. Callers should treat the empty
        // string as meaning no zone.
        return "";
    }

    /**
     * Retrieve statistical details about the router.
     *
     * @return a Stats object containing details about this Router
     */
    public Stats getStats() {
        // The base implementation returns a fresh Stats with every counter at zero. Subclasses
        // override it to report real figures.
        return new Stats();
    }

    /**
     * The method used to process an incoming message.  Subclasses must implement this method to specify how messages
     * should be handled.
     *
     * @param sourceNode The source node name from which the message originated.  Can be used to provide source awareness
     *                   to determine the correct destination for the message.
     * @param data       The data originating from the source node.
     */
    public abstract void processRequest(String sourceNode, byte[] data);

    /**
     * Send a request of the given type.
     *
     * @param request    The type of the request
     * @param sourceNode The source node of the request
     * @param data       The data to be processed
     */
    public abstract void sendRequest(RequestType request, String sourceNode, byte[] data);

    /**
     * Delivers the request to the specified dispatcher.
     *
     * @param requestType The type of the request, typically Synchronous or Asynchronous
     * @param disp        The dispatcher
     * @param data        The data to be delivered to the dispatcher
     * @throws ResourceUnavailableException if the router has not yet been configured
     */
    void sendRequest(RequestType requestType, Dispatcher disp, byte[] data) {
        // This check runs only when assertions are enabled. Without them, a null dispatcher fails
        // at the dispatch call below.
        assert disp != null;

        // A router that isn't configured cannot receive messages.
        if (state != State.CONFIGURED) {
            // The exception is raised for every state other than CONFIGURED, including INITIAL.
            throw new ResourceUnavailableException("Router " + m_routerName + " on node " + m_nodeName + " has not yet been configured");
        }

        // Any request type other than SYNCHRONOUS takes the asynchronous path. The assertion there
        // checks this only when assertions are enabled.
        if (requestType == RequestType.SYNCHRONOUS) {
            disp.processRequest(m_routerName, m_nodeName, data);
        } else {
            assert requestType == RequestType.ASYNCHRONOUS;
            disp.processAsyncRequest(m_routerName, m_nodeName, data);
        }
    }

    /**
     * Configures the Router state as configured
     */
    public void configure() {
        // The state field is assigned only here and at its declaration, so a configured router
        // never returns to an unconfigured state.
        state = State.CONFIGURED;
    }

    /**
     * Retrieve the Router associated with the supplied routerName
     *
     * @param routerName The name of the Router to retrieve
     * @return The Router associated with the supplied routerName or NULL if none found
     */
    public static Router getRouter(String routerName) {
        KeyManager<Router> km = new KeyManager<Router>();
        KeyQuery<Router> kq = km.createKeyQuery(Router.class, KEY_NAME);

        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_routerName", routerName);
        fvl.add("m_engineName", System.getProperty("com.kabira.platform.engine.name"));
        kq.defineQuery(fvl);

        // Returns null when no router with this name exists in this engine. The read lock is held
        // for the rest of the transaction.
        return kq.getSingleResult(LockMode.READLOCK);
    }


}
