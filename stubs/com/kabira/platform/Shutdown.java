// Stand-in for the platform runtime: written for this project, not the platform's own code.
package com.kabira.platform;

import java.util.ArrayList;
import java.util.List;

/**
 * Objects to delete when the engine stops.
 */
public final class Shutdown {
    private static final List<Object> s_objects = new ArrayList<>();

    private Shutdown() {
    }

    /**
     * Deletes the object at {@link Engine#stop()} if it is still live then.
     * @param obj a managed object
     */
    public static void deleteOnExit(Object obj) {
        synchronized (s_objects) {
            s_objects.add(obj);
        }
    }

    static List<Object> drain() {
        synchronized (s_objects) {
            List<Object> objects = new ArrayList<>(s_objects);
            s_objects.clear();
            return objects;
        }
    }
}
