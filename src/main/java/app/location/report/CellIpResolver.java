package app.location.report;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The public IP seen over the cellular network (message 118): asks the system for a cellular
 * network, makes the IP-echo request on it and releases it again. The two subclasses differ in
 * how long the system is given to provide that network.
 */
public abstract class CellIpResolver extends IpResolver {

    public CellIpResolver() {
        what = 118;
    }

    /** Asks for the cellular network; the callback's onAvailable receives it. */
    protected abstract void requestCellular(ConnectivityManager manager, NetworkRequest request,
                                            ConnectivityManager.NetworkCallback callback);

    @Override
    protected final String fetch() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) AppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return null;
        }
        final Network[] cellular = {null};
        final CountDownLatch available = new CountDownLatch(1);
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                cellular[0] = network;
                available.countDown();
            }

            @Override
            public void onUnavailable() {
                available.countDown();
            }
        };
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        requestCellular(manager, request, callback);
        try {
            available.await(timeout, TimeUnit.MILLISECONDS);
            if (cellular[0] == null) {
                return null;
            }
            return read((HttpURLConnection) cellular[0].openConnection(new URL(host)));
        } finally {
            manager.unregisterNetworkCallback(callback);
        }
    }
}
