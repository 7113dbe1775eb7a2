package com.tibco.ep.dtm.ha.notifiers;

import com.kabira.platform.annotation.Asynchronous;
import com.kabira.platform.annotation.Managed;

import java.util.Arrays;

/**
 * Base class that contains the return value of isActive and the number of
 * nodes available for processing. Notifies of activation and deactivation
 * of the current node. This is run asynchronously. Subclass to implement
 * the actual enable and disable methods for performing the related work.
 */
@Managed
public abstract class ClusterNotifier
{
    private final long processingNodeCount;
    private boolean active = false;
    private String[] activeNodes = new String[0];
    private static final String NODENAME = System.getProperty("com.kabira.platform.node.name");

    /**
     * Ensures the single cluster node notifier exists, then queues a first evaluation of this
     * subscriber. enable may therefore run after the constructor returns.
     */
    protected ClusterNotifier(long processingNodeCount)
    {
        this.processingNodeCount = processingNodeCount;
        ClusterNodeNotifier.getOrCreate();
        invokeNotifier();
    }

    /**
     * Activation or re-activation of the subscriber. Expected to
     * be overwritten by the subclass.
     */
    protected abstract void enable();

    /**
     * Deactivation of the subscriber. Expected to be overwritten
     * by the subclass.
     */
    protected abstract void disable();

    /**
     * Getter returning the number of nodes available for processing
     */
    public long getProcessingNodeCount()
    {
        return processingNodeCount;
    }

    /**
     * Getter returning the current active nodes array
     */
    public String[] getActiveNodes()
    {
        return activeNodes;
    }

    /**
     * The boolean value indicating whether current node is in the active
     * node group of the cluster. Either enable() or disable() will be called
     * if this value gets updated.
     */
    boolean isActive()
    {
        return active;
    }

    void setActive(boolean active)
    {
        this.active = active;
    }

    /**
     * Set the current active nodes array
     */
    void setActiveNodes(String[] activeNodes)
    {
        this.activeNodes = activeNodes;
    }

    /**
     * The local node is active only when it is among the first processingNodeCount nodes by
     * upTime. enable runs only on the change from inactive to active, and disable only on the
     * change back. For example, with a count of 1 and nodes A (started first) and B, only A is
     * enabled. When A is removed, B becomes first and is enabled.
     */
    @Asynchronous
    void invokeNotifier()
    {
        // Get current active nodes
        String[] activeNodes = ClusterNode.getActiveNodes(processingNodeCount);

        // Update notifier class
        setActiveNodes(activeNodes);

        boolean found = false;
        for (String nodeName: activeNodes)
        {
            if (nodeName.equals(NODENAME))
            {
                // This node is in the active group
                found = true;
                if (!isActive())
                {
                    // Node was not active -> activate
                    setActive(true);
                    enable();
                }
            }
        }

        // This node is not in the active group
        if (!found && isActive())
        {
            setActive(false);
            disable();
        }
    }

    @Override
    public String toString()
    {
        return "ClusterNotifier ["
                + "processingNodeCount=" + processingNodeCount
                + ", active=" + active + ", "
                + (activeNodes != null ? "activeNodes=" + Arrays.toString(activeNodes) : "") + "]";
    }
}
