/*
 * Keeps one quorum manager per availability zone and disables the zone's partitions when too few
 * votes remain active. As a NodeNotifier it receives active and unavailable callbacks for remote
 * nodes, flags the matching NodeStatus record and starts an asynchronous quorum check. activate
 * replaces any existing manager for the zone, creates one vote record per zone node, creates the
 * quorum notifiers named in the zone's data distribution policy, then resets the state to Active
 * and checks quorum at once. checkQuorum sums the votes, compares them with a percentage or a
 * minimum, and calls notifier callbacks only when quorum is lost or regained. activate and
 * deactivate do nothing unless the local node belongs to the zone.
 */
package com.tibco.ep.dtm.ha;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.annotation.Asynchronous;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyList;
import com.kabira.platform.annotation.Managed;
import com.kabira.platform.highavailability.NodeNotifier;
import com.tibco.ep.dtm.ha.notifiers.QuorumNotifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The unique key on availabilityZone lets findQuorum return at most one manager per zone, which is
 * why activate deletes an existing manager before creating a new one.
 */
@Managed
@Key(name = "ByAvailabilityZone", unique = true, ordered = false, fields = "availabilityZone")
public class QuorumManager extends NodeNotifier {

    /**
     * One record per node per manager: ByNode finds a single node's record for this manager, and
     * ByNotifier lists every record of a manager for vote counting and cleanup.
     */
    @Managed
    @KeyList(keys = {
            @Key(name = "ByNode", unique = true, ordered = false, fields = {"name", "notifier"}),
            @Key(name = "ByNotifier", unique = false, ordered = false, fields = {"notifier"}),
    })
    static class NodeStatus {

        final String name;
        final QuorumManager notifier;
        boolean active;
        // Weight of the node in quorum sums; a node with 3 votes counts as 3 while active.
        long voteCount;

        NodeStatus(String name, QuorumManager notifier) {
            this.name = name;
            this.notifier = notifier;
            active = false;
            // The constructor overwrites this with the zone's configured votes for the node.
            voteCount = 1; //default to one vote
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(QuorumManager.class);

    private final AvailabilityZone availabilityZone;
    /**
     * Set once a quorum failure has been handled, whether or not it was vetoed, so repeated
     * failures do not call the notifiers again; cleared when quorum returns.
     */
    private boolean lostQuorum;
    /**
     * Null until reset runs, and checkQuorum does not act on a failure while it is null.
     */
    private String state;

    private static final String STATE_ACTIVE = "Active";
    private static final String STATE_DISABLED = "Disabled";
    private static final String STATE_NOT_ENABLED = "Not Enabled";


    QuorumManager(AvailabilityZone availabilityZone) {
        String localNode = System.getProperty("com.kabira.platform.node.name");
        this.availabilityZone = availabilityZone;
        this.state = null;
        lostQuorum = false;
        for (String nodeName : availabilityZone.getNodes()) {
            // Records are keyed by this manager as well as by node name, so a node in two zones
            // has a separate record in each.
            NodeStatus ns = getNode(nodeName, true);
            ns.voteCount = availabilityZone.getNodeVotes(nodeName);
            if (localNode.equals(nodeName)) {
                // Without this the local node's votes would not count until an active callback
                // arrived for it.
                ns.active = true; //assume active just to be in a known state
            }
        }
    }

    @Override
    public void active(String remoteNode) {
        // Nodes that were not in the zone when it was activated have no record and no vote.
        NodeStatus ns = getNode(remoteNode, false);
        if (ns == null) {
            return;
        }
        ns.active = true;
        if (this.availabilityZone != null) {
            logger.warn("Availability zone {}: node {} ACTIVE", this.availabilityZone.getName(), remoteNode);
            // The check runs asynchronously, so the callback returns without evaluating quorum
            // inline.
            asyncCheckQuorum();
        }
    }

    @Override
    public void unavailable(String remoteNode) {
        // Nodes that were not in the zone when it was activated have no record and no vote.
        NodeStatus ns = getNode(remoteNode, false);
        if (ns == null) {
            return;
        }
        ns.active = false;
        if (this.availabilityZone != null) {
            logger.warn("Availability zone {}: node {} UNAVAILABLE", this.availabilityZone.getName(), remoteNode);
            asyncCheckQuorum();
        }
    }

    /**
     * Get the current quorum status
     * @param availabilityZone
     * @return quorum status can be "Not Enabled", "Active", "Disabled"
     */
    public static String getStatus(AvailabilityZone availabilityZone) {
        // A zone whose local node is not a member, or that was deactivated, has no manager and
        // reports Not Enabled.
        QuorumManager qm = findQuorum(availabilityZone, LockMode.READLOCK);
        return (qm != null) ? qm.state : STATE_NOT_ENABLED;
    }

    // PACKAGE API
    static void activate(AvailabilityZone availabilityZone) {
        if (localNodeInZone(availabilityZone)) {
            logger.debug("Activating quorum manager for {}", availabilityZone.getName());
            // should nuke old manager if it exists
            QuorumManager qm = findQuorum(availabilityZone, LockMode.WRITELOCK);
            if (qm != null) {
                // Notifiers and node records are removed before the old manager, since the records
                // refer to it through their notifier key.
                QuorumNotifier.deleteNotifier(availabilityZone.getName());
                qm.cleanNodeStatus();
                ManagedObject.delete(qm);
            }
            qm = new QuorumManager(availabilityZone);
            //also activate the notifier
            try {
                // A notifier that cannot be created throws IllegalArgumentException, which ends
                // the activation.
                if (availabilityZone.getDataDistributionPolicy().getQuorumNotifierClassNames() != null
                        && availabilityZone.getDataDistributionPolicy().getQuorumNotifierClassNames().length > 0) {
                    for (String className : availabilityZone.getDataDistributionPolicy().getQuorumNotifierClassNames()) {
                        // One notifier is created for each configured class name, all under the
                        // zone's name.
                        QuorumNotifier.createNotifier(className, availabilityZone.getName());
                    }
                }
            } catch (HighAvailabilityException e) {
                //ignore failures and proceed
            }
            // reset must precede the check so state is non-null; otherwise a failure found at
            // activation would be ignored. Example: three nodes with one vote each and a minimum
            // of 2: at activation only the local node is active, so 1 < 2 fails and partitions are
            // deactivated unless a notifier vetoes.
            qm.reset();
            qm.checkQuorum();
        } else {
            logger.info("Skipping activation of quorum manager for {}, local node is not in availability zone",
                    availabilityZone.getName());
        }
    }

    static void deactivate(AvailabilityZone availabilityZone) {
        if (localNodeInZone(availabilityZone)) {
            logger.debug("Deactivating quorum manager for {}", availabilityZone.getName());
            QuorumManager qm = findQuorum(availabilityZone, LockMode.WRITELOCK);
            if (qm != null) {
                qm.cleanNodeStatus();
                try {
                    if (availabilityZone.getDataDistributionPolicy().getQuorumNotifierClassNames() != null
                            && availabilityZone.getDataDistributionPolicy().getQuorumNotifierClassNames().length > 0) {
                        // Notifiers are deleted only when class names are configured; node records
                        // and the manager are deleted regardless.
                        QuorumNotifier.deleteNotifier(availabilityZone.getName());
                    }
                } catch (HighAvailabilityException e) {
                    //ignore failures and proceed
                }
                ManagedObject.delete(qm);
            }
        } else {
            logger.info("Skipping deactivate of quorum manager for {}, local node is not in availability zone",
                    availabilityZone.getName());
        }
    }


    // PRIVATE FUNCTIONS

    private static boolean localNodeInZone(AvailabilityZone availabilityZone) {
        String localNode = System.getProperty("com.kabira.platform.node.name");
        for (String nodeName : availabilityZone.getNodes()) {
            if (nodeName.equals(localNode)) {
                return true;
            }
        }
        return false;
    }
    private static QuorumManager findQuorum(AvailabilityZone availabilityZone, LockMode lockMode) {
        KeyManager<QuorumManager> km = new KeyManager<>();
        KeyQuery<QuorumManager> keyQuery = km.createKeyQuery(QuorumManager.class, "ByAvailabilityZone");
        KeyFieldValueList keyFields = new KeyFieldValueList();
        keyFields.add("availabilityZone", availabilityZone);
        keyQuery.defineQuery(keyFields);
        // Returns null when no manager exists for the zone, which the callers check.
        return keyQuery.getSingleResult(lockMode);
    }

    /**
     * The record, write-locked; with create it is created when missing, else the result is null
     * then. Only the constructor creates records, one per zone node.
     */
    private NodeStatus getNode(String remoteNode, boolean create) {
        KeyManager<NodeStatus> km = new KeyManager<>();
        KeyQuery<NodeStatus> keyQuery = km.createKeyQuery(NodeStatus.class, "ByNode");
        KeyFieldValueList keyFields = new KeyFieldValueList();
        keyFields.add("name", remoteNode);
        keyFields.add("notifier", this);
        keyQuery.defineQuery(keyFields);
        return create ? keyQuery.getOrCreateSingleResult(LockMode.WRITELOCK, null)
                : keyQuery.getSingleResult(LockMode.WRITELOCK);
    }

    /**
     * Marks quorum as held without counting votes; checkQuorum then confirms or overturns it.
     */
    private void reset() {
        this.lostQuorum = false;
        this.state = STATE_ACTIVE;
    }

    /**
     * Annotated to run asynchronously, so active and unavailable callbacks do not wait for the
     * vote count.
     */
    @Asynchronous
    private void asyncCheckQuorum() {
        checkQuorum();
    }

    /**
     * Votes are summed over this manager's NodeStatus records, one for each node of the zone when
     * it was activated.
     */
    private void checkQuorum() {
        KeyManager<NodeStatus> km = new KeyManager<>();
        KeyQuery<NodeStatus> keyQuery = km.createKeyQuery(NodeStatus.class, "ByNotifier");
        KeyFieldValueList keyFields = new KeyFieldValueList();
        keyFields.add("notifier", this);
        keyQuery.defineQuery(keyFields);
        long totalCount = 0;
        long activeCount = 0;
        // Example: votes 2, 1, 1 with the first two active give totalCount 4 and activeCount 3.
        for (NodeStatus ns : keyQuery.getResults(LockMode.READLOCK)) {
            totalCount += ns.voteCount;
            if (ns.active) {
                activeCount += ns.voteCount;
            }
        }
        boolean success = true;
        StringBuilder reason = new StringBuilder();
        // if a percentage is configured, compare against it
        if (availabilityZone.getPercentageOfVotes() > 0) {
            // Percentage and minimum are treated as exclusive; the assertion is checked only when
            // assertions are enabled.
            assert(availabilityZone.getMinimumNumberOfVotes() == 0);
            // Integer division truncates: 2 of 3 votes gives 66, which fails a configured
            // percentage of 67.
            long activeRatio = activeCount * 100 / totalCount;

            if (activeRatio < availabilityZone.getPercentageOfVotes()) {
                success = false;
                reason.append("Number of nodes ");
                reason.append(activeCount);
                reason.append("/");
                reason.append(totalCount);
                reason.append(" is below the percentage ");
                reason.append(availabilityZone.getPercentageOfVotes());
            }

        } else {
            //use the min count for the comparison
            if (availabilityZone.getMinimumNumberOfVotes() > activeCount) {
                success = false;
                reason.append("Number of remote nodes ");
                reason.append(activeCount);
                reason.append(" is below the minimum number ");
                reason.append(availabilityZone.getMinimumNumberOfVotes());
            }
        }
        // only report failures on transition
        if (!success) {
            reason.append(" configured for availability zone ");
            reason.append(availabilityZone.getName());
            // Acts only on the transition into failure and only after reset has set a state.
            if ((!lostQuorum) && (state != null)) {
                // Any notifier returning false cancels deactivation, and the state then stays
                // Active.
                if (invokePreDeactivateNotifier(reason.toString())) {
                    logger.warn("quorum failure: {}", reason);
                    state = STATE_DISABLED;
                    // A failed partition deactivation is logged rather than thrown, so
                    // post-deactivate notifiers still run.
                    try {
                        availabilityZone.deactivatePartitions();
                    } catch (HighAvailabilityException e) {
                        logger.warn("Deactivation of partitions failed: {}", e.getMessage());
                    }
                    invokePostDeactivateNotifier();
                } else {
                    //application doesn't want to deactivate
                    logger.debug("Application rejected quorum failure: {}", reason);
                }
                // Also set when the application vetoed, so the same failure is not offered again
                // until quorum is regained and lost once more.
                lostQuorum = true;
            }
        } else {
            //non-transition state
            if (lostQuorum) {
                //have become active again
                invokeActivateNotifier();
                // Recovery calls the activate notifiers and restores the Active state even if the
                // earlier deactivation was vetoed; no partitions are reactivated here.
                lostQuorum = false;
                state = STATE_ACTIVE;
            }
        }
    }

    /**
     * Invoke pre-deactivate callback that can be used to cancel the deactivate.
     *
     * @param reason that quorum was lost
     * @return true if deactivate should proceed, false if not
     */
    private boolean invokePreDeactivateNotifier(String reason) {
        boolean deactivate = true;
        // The loop does not stop at a veto, so every notifier's preDeactivate is called.
        for (QuorumNotifier qn : QuorumNotifier.getNotifier(availabilityZone.getName(), LockMode.READLOCK)) {
            if (qn != null) {
                if (!qn.preDeactivate(reason))
                {
                    deactivate = false;
                }
            }
        }
        return deactivate;
    }

    private void invokePostDeactivateNotifier() {
        // Called only after partitions were deactivated, or the attempt failed, following a
        // pre-deactivate pass with no veto.
        for (QuorumNotifier qn : QuorumNotifier.getNotifier(availabilityZone.getName(), LockMode.READLOCK)) {
            if (qn != null) {
                qn.postDeactivate();
            }
        }
    }

    private void invokeActivateNotifier() {
        for (QuorumNotifier qn : QuorumNotifier.getNotifier(availabilityZone.getName(), LockMode.READLOCK)) {
            if (qn != null) {
                qn.activate();
            }
        }
    }

    private void cleanNodeStatus() {
        KeyManager<NodeStatus> km = new KeyManager<>();
        KeyQuery<NodeStatus> keyQuery = km.createKeyQuery(NodeStatus.class, "ByNotifier");
        KeyFieldValueList keyFields = new KeyFieldValueList();
        keyFields.add("notifier", this);
        keyQuery.defineQuery(keyFields);
        // Write locks let each record be deleted; both activate and deactivate call this before
        // deleting the manager.
        for (NodeStatus ns : keyQuery.getResults(LockMode.WRITELOCK)) {
            ManagedObject.delete(ns);
        }
    }
}
