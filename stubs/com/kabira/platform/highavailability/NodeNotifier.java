// Stand-in for the platform runtime: written for this project, not the platform's own code.
package com.kabira.platform.highavailability;

import com.kabira.platform.annotation.Managed;

/**
 * Receives cluster membership events: the engine calls {@link #active} and
 * {@link #unavailable} on every live notifier.
 */
@Managed
public abstract class NodeNotifier {
    /**
     * A remote node became active.
     * @param remoteNode the node name
     */
    protected abstract void active(String remoteNode);

    /**
     * A remote node became unavailable.
     * @param remoteNode the node name
     */
    protected abstract void unavailable(String remoteNode);
}
