/*
 * Defers one of four single-argument static calls as a Runnable: action 0 shuts down an
 * HttpServer, 1 sends a ScrollWebView its draw-gone notice, 2 hides a SingleAccountManager
 * overlay, and any other value invokes the home tab listener. instance is cast to whatever type
 * the chosen call takes.
 */
package com.calbeza.gen6.net;

import com.calbeza.gen6.ui.ScrollWebView;
import com.calbeza.sportsbook.locale.mainmodule.SingleAccountManager;
import com.calbeza.tabbarmodule.HomeTab;

public final class NetDispatchRunnable implements Runnable {
    public final int action;
    public final Object instance;

    public NetDispatchRunnable(Object instance, int action) {
        this.action = action;
        this.instance = instance;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                HttpServer.shutdownServer((HttpServer) instance);
                return;
            case 1:
                ScrollWebView.notifyDrawGone((ScrollWebView) instance);
                return;
            case 2:
                SingleAccountManager.hideOverlay((SingleAccountManager) instance);
                return;
            default:
                HomeTab.invokeListener((g6.a_2) instance);
                return;
        }
    }
}
