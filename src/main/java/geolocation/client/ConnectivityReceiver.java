/*
 * Waits for the device to regain network connectivity and then resubmits a pending location
 * request. It shares three fields on owner.client with ConnectionTimeoutTask, and whichever runs
 * first cancels the other. This receiver cancels by removing the timeout callback; the timeout
 * task cancels by unregistering this receiver.
 */
package geolocation.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import app.location.report.AppContext;
import app.location.report.GeoLogger;

public final class ConnectivityReceiver extends BroadcastReceiver {

    public final ScanTask owner;
    public final String key;

    public ConnectivityReceiver(ScanTask owner, String key) {
        this.owner = owner;
        this.key = key;
    }

    @Override
    public final void onReceive(Context paramContext, Intent paramIntent) {
        boolean isNetworkConnected = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) AppContext
                    .getSystemService("connectivity");

            // With no active network this is null, so isConnected() throws and the catch treats it
            // as not connected.
            NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
            isNetworkConnected = netInfo.isConnected();
        } catch (Exception e) {
            isNetworkConnected = false;
        }

        // Broadcasts that report no connection are ignored, and the receiver stays registered for
        // the next one.
        if (isNetworkConnected) {
            Handler timeoutHandler = owner.client.handler;
            if (timeoutHandler != null) {
                ConnectionTimeoutTask connectionTimeout = owner.client.connectionTimeoutTask;
                if (connectionTimeout != null) {
                    // The handler and task fields are cleared only when both were present; a
                    // handler without a task is left as it is.
                    timeoutHandler.removeCallbacks(connectionTimeout);
                    owner.client.handler = null;
                    owner.client.connectionTimeoutTask = null;
                }
            }
            try {
                GeoLogger.logInfo("Internet connected. Unregister connectivity receiver.");
                paramContext.unregisterReceiver(this);
                owner.client.connectivityReceiver = null;
                // Reached only if unregistering succeeded; if either call throws, the catch just
                // clears the field and no request is sent.
                owner.client.sendLocationRequest(key, owner.delay);
            } catch (Exception localException) {
                owner.client.connectivityReceiver = null;
            }
        }
    }
}
