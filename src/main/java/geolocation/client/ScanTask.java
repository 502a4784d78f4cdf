package geolocation.client;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Document;

import app.location.report.AppContext;
import app.location.report.DeviceInfo;
import app.location.report.GeoLogger;
import app.task.LooperTask;

/**
 * Holds one scan run's client and its delay in milliseconds.
 * In the background it waits for the device data (message 116 counts the latch down), then builds
 * the engine request. Afterwards the request is sent after the delay; without a network it waits
 * for one through a ConnectivityReceiver, and a ConnectionTimeoutTask ends the wait after 30 s.
 */
public final class ScanTask extends LooperTask<Void, Void, Object> {
    public final GeolocationClient client;
    public final int delay;
    public String result = null;
    public Exception error = null;

    public ScanTask(GeolocationClient client, int delay) {
        this.client = client;
        this.delay = delay;
    }

    @Override
    public final Object doInBackground(Void... voids) {
        try {
            CountDownLatch latch = client.deviceDataLatch;
            // A device data step that never ends does not hold the request back for longer.
            if (latch != null && !latch.await(30000L, TimeUnit.MILLISECONDS)) {
                GeoLogger.logWarn("Device data was not collected in time");
            }
            DeviceInfo.recordTimestamp(client.timings, "engine.start");
            EngineRequestBuilder builder = client.stateTracker;
            Document request = builder.buildRequest(client.environment, client.errorCount, client.beacons,
                    client.scanDuration, client instanceof IndoorScanner, client.deviceDataFlag, client.requestTag,
                    client.beaconsAvailable, client.deviceDataEnd, client.geolocationData, GeolocationClient.requestCount);
            result = builder.transformToString(request);
        } catch (Exception e) {
            error = e;
        }
        return result;
    }

    @Override
    public final void onPostExecute(Object request) {
        if (error != null) {
            client.onSendError(error);
            return;
        }
        ConnectivityManager manager = (ConnectivityManager) AppContext.getSystemService("connectivity");
        if (manager != null && manager.getActiveNetworkInfo() != null) {
            client.sendLocationRequest(result, delay);
            return;
        }
        GeoLogger.logInfo("No internet connection. Register connectivity receiver.");
        Context context = AppContext.getContext();
        ConnectivityReceiver receiver = new ConnectivityReceiver(this, result);
        client.connectivityReceiver = receiver;
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        client.connectionTimeoutTask = new ConnectionTimeoutTask(this);
        client.handler = new Handler(Looper.getMainLooper());
        client.handler.postDelayed(client.connectionTimeoutTask, 30000L);
    }
}
