// Stand-in for the platform runtime: written for this project, not the platform's own code.
package com.kabira.platform;

/**
 * Implemented by managed classes that want to hear of their deletion.
 */
public interface DeleteTrigger {
    /**
     * Called by {@link ManagedObject#delete} before the object is removed.
     */
    void uponDelete();
}
