/*
 * Rechecks, after the fused wait, whether the tracker has an accurate fix and the receiver has not
 * timed out, and if so ends with 101.
 */
package app.location;

public final class TimeoutTask2 implements Runnable {

    public final LocationTracker.FixReceiver listener;

    public TimeoutTask2(LocationTracker.FixReceiver listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        if (listener.getTracker().hasAccurateFix() && !listener.timedOut) {
            listener.timedOut = true;
            listener.getTracker().sendResult(101);
        }

    }
}
