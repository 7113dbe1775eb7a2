// Stand-in for the platform runtime: written for this project, not the platform's own code.
package com.kabira.platform.swbuiltin;

import com.kabira.platform.Engine;

/**
 * Engine state queries.
 */
public final class EngineServices {
    private EngineServices() {
    }

    /**
     * @return whether {@link Engine#stop()} has been called
     */
    public static boolean isStopping() {
        return Engine.isStopping();
    }
}
