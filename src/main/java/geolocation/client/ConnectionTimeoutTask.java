/*
 * Runs when a submission has waited too long for connectivity. It reports a network-connection
 * error to the engine client. If a connectivity receiver is still registered, it unregisters it
 * and clears the client's handler, timeout task and receiver references, so a later broadcast
 * cannot resubmit.
 */
package geolocation.client;

import android.annotation.SuppressLint;
import android.os.Message;

import app.location.report.AppContext;
import app.location.report.GeoLogger;

public final class ConnectionTimeoutTask implements Runnable {

    public final ScanTask owner;

    public ConnectionTimeoutTask(ScanTask owner) {
        this.owner = owner;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public final void run() {
        Message localMessage = Message.obtain();
        localMessage.what = 117;
        localMessage.arg1 = ErrorCode.NETWORK_CONNECTION.code;
        GeoLogger.logError("Can not connect internet when submit engine. Connection timeout.");
        owner.client.getEngineClient().sendMessage(localMessage);
        if (owner.client.connectivityReceiver != null) {
            try {
                int i = 30000;
                GeoLogger.logInfo(String.format(
                        "Waiting connected internet timeout: %d. Unregister connectivity receiver.", i));
                AppContext.getContext().unregisterReceiver(owner.client.connectivityReceiver);
            } catch (IllegalArgumentException localIllegalArgumentException) {
                localIllegalArgumentException.printStackTrace();
            }
            // Cleared even when unregisterReceiver threw, since Android throws
            // IllegalArgumentException there for a receiver that is no longer registered.
            owner.client.handler = null;
            owner.client.connectionTimeoutTask = null;
            owner.client.connectivityReceiver = null;
        }
    }
}
