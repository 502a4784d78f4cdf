package app.location.report;

import android.annotation.TargetApi;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;

/**
 * Android 8 and later: the system itself gives up on the cellular network after the timeout.
 */
@TargetApi(26)
public final class ModernCellIpResolver extends CellIpResolver {
    @Override
    protected void requestCellular(ConnectivityManager manager, NetworkRequest request,
                                   ConnectivityManager.NetworkCallback callback) {
        manager.requestNetwork(request, callback, timeout);
    }
}
