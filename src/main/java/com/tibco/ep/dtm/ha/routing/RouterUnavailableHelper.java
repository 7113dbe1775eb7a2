package com.tibco.ep.dtm.ha.routing;

import com.kabira.platform.ResourceUnavailableException;

/**
 * A helper class for building messages returned for ResourceUnavailableExceptions that occur when routerSend is called.
 * Also can be used for checking if a given exception is for the describing that the router is unavailable.
 */
public class RouterUnavailableHelper {

    public static final String ROUTER_UNAVAILABLE_PREFIX = "Could not find ";

    private static final String CODE_SEPARATOR = ": ";

    /**
     * The code for why the router is unavailable.
     */
    public static enum Code {
        /**
         * No code is appropriate.
         */
        NONE,

        /**
         * The router does not exist on this node.
         */
        ROUTER_DOES_NOT_EXIST,

        /**
         * The router is stopped.
         */
        ROUTER_STOPPED,

        /**
         * The engine is starting.
         */
        ENGINE_START_IN_PROGRESS

    }

    /**
     * Builds a ResourceUnavailableException message for the given router name, node name and code.
     */
    public static String getRouterUnavailableMessage(String routerName, String nodeName, Code code) {
        // For example, router "r1", node "A" and ROUTER_STOPPED give "Could not find router r1 on
        // node A: ROUTER_STOPPED". The enum's name is appended as it stands.
        return ROUTER_UNAVAILABLE_PREFIX + "router " + routerName + " on node " + nodeName + CODE_SEPARATOR + code;
    }

    /**
     * Parses the given exception's message and returns the code
     * that is appropriate.
     * @return the code for the given exception; never null
     */
    public static Code getCode(ResourceUnavailableException e) {
        Code code = Code.NONE;
        // The message must be non-null, because contains is called on it directly.
        String message = e.getMessage();

        // Messages without the prefix, or without any known code after the separator, yield NONE.
        if (message.contains(ROUTER_UNAVAILABLE_PREFIX)) {
            // Each code is matched together with the ": " separator, and the first match in this
            // order wins.
            if (message.contains(CODE_SEPARATOR + Code.ENGINE_START_IN_PROGRESS.toString())) {
                code = Code.ENGINE_START_IN_PROGRESS;
            } else if (message.contains(CODE_SEPARATOR + Code.ROUTER_STOPPED.toString())) {
                code = Code.ROUTER_STOPPED;
            } else if (message.contains(CODE_SEPARATOR + Code.ROUTER_DOES_NOT_EXIST.toString())) {
                code = Code.ROUTER_DOES_NOT_EXIST;
            }
        }

        return code;
    }
}
