package app.geoengine;

import java.util.TimerTask;

/**
 * Sends a delayed engine request when its Timer fires.
 */
public final class EngineRequestTask extends TimerTask {
    public final GeoEngineClient client;
    public final String data;
    public final boolean secure;

    public EngineRequestTask(GeoEngineClient client, String data, boolean secure) {
        this.client = client;
        this.data = data;
        this.secure = secure;
    }

    @Override
    public void run() {
        client.send(data, secure);
    }
}
