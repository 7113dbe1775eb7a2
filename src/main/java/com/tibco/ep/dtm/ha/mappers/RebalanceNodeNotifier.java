package com.tibco.ep.dtm.ha.mappers;

import com.tibco.ep.dtm.ha.AvailabilityZone;

/**
 * This notifier watches for node membership changes and triggers a re-balance of partitions. It is
 * automatically created for each registered zone.
 *
 */
class RebalanceNodeNotifier extends com.kabira.platform.highavailability.NodeNotifier
{

    public void active(String remoteNode) {
        //don't need to do anything for active nodes
    }


    public void unavailable(String remoteNode)
    {
        // The node is removed from the zone first; a removal rebalance follows only if a hash
        // balancer is registered for the zone.
        if (m_pb != null && m_pb.availabilityZone != null)
        {
            AvailabilityZone zone = m_pb.availabilityZone;
            zone.deleteNode(remoteNode);
            ConsistentHashBalancer balancer =
                ConsistentHashBalancer.get(zone.getName());

            if (balancer != null)
            {
                balancer.rebalancePartitions(m_pb, NodeAction.REMOVE_NODE);
            }

        }
    }


    RebalanceNodeNotifier(PartitionBalancer pb)
    {
        m_pb = pb;
        // The zone name is copied so initialize can match leftover notifiers to a zone by name.
        m_availabilityZoneName = pb.availabilityZone.getName();
    }


    String getAvailabilityZoneName()
    {
        return m_availabilityZoneName;
    }


    private final PartitionBalancer m_pb;

    private final String m_availabilityZoneName;
}
