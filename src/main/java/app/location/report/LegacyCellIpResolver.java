package app.location.report;

import android.net.ConnectivityManager;
import android.net.NetworkRequest;

/**
 * Before Android 8: the request has no timeout of its own; CellIpResolver stops waiting after
 * the timeout and releases it.
 */
public final class LegacyCellIpResolver extends CellIpResolver {
    @Override
    protected void requestCellular(ConnectivityManager manager, NetworkRequest request,
                                   ConnectivityManager.NetworkCallback callback) {
        manager.requestNetwork(request, callback);
    }
}
