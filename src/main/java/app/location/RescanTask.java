package app.location;

import android.location.LocationManager;
import app.location.report.DeviceInfo;
import app.location.report.GeoLogger;

public final class RescanTask implements Runnable {
    /**
     * Class owner.
     */
    public final LocationTracker owner;

    /**
     * Creates a new {@link RescanTask} instance.
     *
     * @param owner Class owner.
     */
    public RescanTask(final LocationTracker owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        final long now = DeviceInfo.getElapsedRealtimeMillis();
        final long diffInheritance = now - owner.startTime;

        // True when no provider has reported, or only the external provider did and with an error.
        boolean noUsableFix =
            !(!owner.fixesByProvider.isEmpty()
                && (owner.fixesByProvider.size() != 1
                || !owner.fixesByProvider.containsKey("ExternalLocationProvider")
                || owner.fixesByProvider.get("ExternalLocationProvider").getStatus().errorCode == 0));

        // Rescanning stops once a provider is disabled, a usable fix exists, or the attempt count
        // is at most 1. A result is then sent only with a network fix or after timeoutMs.
        // Otherwise this run does nothing.
        if ((!owner.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
              !owner.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) ||
            !noUsableFix || owner.attemptsLeft <= 1) {
            if (owner.hasNetworkFix() || diffInheritance > owner.timeoutMs) {
                owner.sendResult(101);
                // -1 keeps every later run out of the rescan branch.
                owner.attemptsLeft = -1;
            }
        } else {
            // Attempt number: maxAttempts 3 with attemptsLeft 3 logs "#1".
            GeoLogger.logInfo("Rescanning #" + (owner.maxAttempts - owner.attemptsLeft + 1));
            owner.attemptsLeft--;
            owner.stopUpdates();
            owner.start(owner.singleUpdate, owner.externalStarted, owner.mode);
        }
    }
}
