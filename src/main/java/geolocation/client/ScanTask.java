package geolocation.client;

import app.task.LooperTask;

/**
 * Holds one scan run's client and its delay in milliseconds.
 */
public final class ScanTask extends LooperTask<Void, Void, Object> {
    public final GeolocationClient client;
    public final int delay;
    public String result = null;

    public ScanTask(GeolocationClient client, int delay) {
        this.client = client;
        this.delay = delay;
    }
}
