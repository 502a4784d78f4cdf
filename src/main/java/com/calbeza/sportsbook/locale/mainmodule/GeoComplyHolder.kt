/*
 * A process-wide bridge that keeps at most one SingleAccountManager alive while a user is logged
 * in, and starts or stops the location-compliance service to match. The selected tab's web view is
 * kept in shared companion state, so a manager created later gets the same view. Call refresh
 * after login changes so the manager is created or dropped.
 */
package com.calbeza.sportsbook.locale.mainmodule

import com.calbeza.cardstack.CardStack
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WebViewContainer
import com.calbeza.geocomplymodule.GeoComplyManager
import com.calbeza.geocomplymodule.GeoComplyService

class GeoComplyHolder {
    companion object GeoComplyBridge {
        private var manager: SingleAccountManager? = null
        private var webView: WebViewContainer? = null

        fun onRootView(rootView: ValidatedLayout, breachesRequired: Boolean?) {}

        fun onWebView(webview: WebViewContainer) {}

        fun onTabSelected(tab: CardStack) {
            this.bindWebView(tab.webView)
        }

        fun refresh() {
            // On logout the service stops and the reference is dropped. The manager unregisters
            // itself from its own listeners when it sees the logout.
            if (!DataRegistry.user.isLoggedIn) {
                GeoComplyService.getInstance().stop()
                GeoComplyHolder.manager = null
            } else {
                if (GeoComplyHolder.manager == null) {
                    val newManager = SingleAccountManager()
                    GeoComplyHolder.manager = newManager
                    // The new manager gets whichever web view the last tab selection bound, which
                    // may be null.
                    GeoComplyHolder.manager?.webViewProperty = GeoComplyHolder.webView
                }

                GeoComplyService.getInstance().start()
            }
        }

        fun attachWebView(webview: WebViewContainer) {
            GeoComplyManager.getInstance().addWebView(webview)
        }

        fun trackPopupShown() {
            // The app keeps no per-user event store, so the event goes to the app's info log.
            InfoReporter.log(LogGroup.GEO_COMPLY_ENTRY, "State popup shown (event 75)")
        }

        private fun bindWebView(webview: WebViewContainer?) {
            GeoComplyHolder.webView = webview
            GeoComplyHolder.manager?.webViewProperty = webview
        }
    }
}
