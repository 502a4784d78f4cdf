/*
 * Decides, when run, whether a location request on its LocationTracker is finished. It measures
 * the time since owner.startTime and checks owner.fixesByProvider for a usable fix. It then either
 * reports 101 or 103 through sendResult and sets attemptsLeft to -1, returns without changing
 * anything, or starts another attempt by stopping updates and restarting with the same
 * singleUpdate, externalStarted and mode settings.
 */
package app.location;

import android.location.LocationManager;
import app.location.report.DeviceInfo;
import app.location.report.GeoLogger;

public final class TimeoutTask implements Runnable {
    /**
     * Class owner.
     */
    public final LocationTracker owner;

    /**
     * Creates a new {@link TimeoutTask} instance.
     *
     * @param owner Class owner.
     */
    public TimeoutTask(final LocationTracker owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        final long now = DeviceInfo.getElapsedRealtimeMillis();
        // Elapsed milliseconds since the request started, compared against owner.timeoutMs below.
        final long diffInheritance = now - owner.startTime;

        // True when no provider has reported, or only the external provider did and with an error.
        boolean noUsableFix =
            !(!owner.fixesByProvider.isEmpty()
                && (owner.fixesByProvider.size() != 1
                    || !owner.fixesByProvider.containsKey("ExternalLocationProvider")
                    || owner.fixesByProvider.get("ExternalLocationProvider").getStatus().errorCode == 0));

        // With a usable fix, the result is sent only once an accurate fix exists or the timeout
        // has passed; otherwise the run returns with no change.
        if (!noUsableFix)  {
            if (owner.hasAccurateFix() || diffInheritance > owner.timeoutMs) {
                owner.sendResult(101);
            } else {
                return;
            }
        } else if (!owner.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // With no usable fix and GPS disabled, 103 is reported at once, whatever the elapsed
            // time.
            owner.sendResult(103);
        } else if (!owner.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                    owner.attemptsLeft <= 1) {
            // Reached when the network provider is disabled or this is the last attempt, so no
            // rescan is tried and the run waits for an accurate fix or the timeout.
            if (owner.hasAccurateFix() || diffInheritance > owner.timeoutMs) {
                owner.sendResult(101);
            } else {
                return;
            }
        } else {
            // Attempt number: maxAttempts 3 with attemptsLeft 2 logs "#2".
            GeoLogger.logInfo("Rescanning #" + (owner.maxAttempts - owner.attemptsLeft + 1));
            owner.attemptsLeft--;
            owner.stopUpdates();
            owner.start(owner.singleUpdate, owner.externalStarted, owner.mode);
            // Returns so the restarted request keeps its decremented attemptsLeft instead of
            // falling through to -1.
            return;
        }

        // Because -1 is at most 1, a later run can never rescan again, and the rescan branch is
        // the only one that restarts updates.
        owner.attemptsLeft = -1;
    }
}
