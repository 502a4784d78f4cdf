/*
 * Runnable that either runs an HttpConnection through HttpServer for action 0 or, for any other
 * action, makes a NetworkConnectivityMonitor dispatch its popup, casting target to the type that
 * call expects.
 */
package com.calbeza.gen6.net;

import com.calbeza.mainmodule.NetworkConnectivityMonitor;

public final class NetRunnable implements Runnable {
    public final int action;
    public final Object target;

    public NetRunnable(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                HttpServer.runConnection((HttpConnection) target);
                return;
            default:
                NetworkConnectivityMonitor.dispatchPopup((NetworkConnectivityMonitor) target);
                return;
        }
    }
}
