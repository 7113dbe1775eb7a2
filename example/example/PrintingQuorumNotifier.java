/*
 * Quorum notifier that prints each callback for its availability zone to standard output. The
 * example registers it on its policy by class name.
 */
package example;

import com.tibco.ep.dtm.ha.notifiers.QuorumNotifier;

/**
 * Quorum notifier of the example: prints each call and lets every deactivation proceed.
 */
public class PrintingQuorumNotifier extends QuorumNotifier {

    protected PrintingQuorumNotifier(String availabilityZoneName) {
        super(availabilityZoneName);
    }

    @Override
    public boolean preDeactivate(String reason) {
        System.out.println("quorum notifier: preDeactivate " + getAvailabilityZone() + ": " + reason);
        // Returning true lets every deactivation go ahead; the reason is only printed.
        return true;
    }

    @Override
    public void postDeactivate() {
        System.out.println("quorum notifier: postDeactivate " + getAvailabilityZone());
    }

    @Override
    public void activate() {
        System.out.println("quorum notifier: activate " + getAvailabilityZone());
    }
}
