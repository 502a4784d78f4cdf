/*
 * Relays the user's detected location state to the bound web page and shows the state popup the
 * page asks for. A state from onStateChanged is held until a web view is bound and the page has
 * sent PageRenderEnd, then posted as a JavaScript call. The popup's content comes from a
 * subscription to the "#SA#" topic. The popup reports back through onAccepted or onDismiss, which
 * close it, tell the page and end that subscription. On logout the instance detaches from all
 * sources it registered with.
 */
package com.calbeza.sportsbook.locale.mainmodule

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.User
import com.calbeza.gen6.data.UserChangeListener
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.JsMethodRegistry
import com.calbeza.gen6.ui.NativeCallback
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.PopupPriority
import com.calbeza.gen6.ui.ViewEventListener
import com.calbeza.gen6.ui.WebViewContainer
import com.calbeza.geolocationmodule.GeolocationManager
import com.calbeza.geolocationmodule.LocationCallbacks
import com.calbeza.loginmodule.LoginSingleton
import com.calbeza.sportsbook.App
import java.net.MalformedURLException
import java.net.URL

class SingleAccountManager : ViewEventListener, StatePopupListener, LocationCallbacks, UserChangeListener {
    private var webView: WebViewContainer? = null
    private var popupView: StemGroupView? = null
    private var state: String? = null
    private var pageReady = false
    private var statePending = false
    /**
     * Holds the states that already got a popup. An entry is added only when popup content arrives
     * and is never removed here, so each instance shows one popup per state.
     */
    private val pendingStates: MutableList<String> = ArrayList<String>()

    init {
        DataRegistry.user.addDelegate(this)

        GeolocationManager.getInstance().addDelegate(this)
    }

    override fun onMessage(type: NativeEvent, message: String) {
        if (type === NativeEvent.PageRenderEnd) {
            pageReady = true
            if (statePending) flushState()
        } else if (type === NativeEvent.DisplayStateChangedPopup) {
            val popup = this.popupView
            if (popup != null) {
                // Removes the previous popup repeatedly until the popup manager no longer reports
                // it, so no copy stays on screen before a new one is requested.
                while(PopupManager.PopupOps.isPopupAdded(popup)) {
                    PopupManager.PopupOps.removePopup(popup)
                }
            }

            val context = App.currentActivity
            if (context != null) {
                val state = this.state
                if (state != null) {
                    val collection = pendingStates
                    // The popup is shown at most once per state
                    if (!collection.contains(state)) {
                        val dispatcher = DataRegistry.dispatcher
                        val topic = "#SA#"
                        // The endpoint carries the current state; for example, state B requests
                        // /singleaccountapi/popup?state=B. The callback then reads the result from
                        // the stem store under the same topic.
                        dispatcher.subscribe(topic, endpoint = "/singleaccountapi/popup?state=$state") {
                            val stem = DataRegistry.stemStore.getStem(topic)
                            if (stem != null) {
                                val popupItem = StemGroupView(context)
                                pendingStates.add(state)
                                popupItem.delegate = this
                                // The event's message becomes the popup's translated state name.
                                popupItem.translatedStateName = message
                                popupItem.stem = stem
                                this.popupView = popupItem
                                PopupManager.PopupOps.addPopupWithDarkwash(popupItem, 0.0f, PopupPriority.URGENT)
                            } else {
                                ErrorReporter.trace("Unable to get StateCode", message)
                            }
                        }
                    }
                }
            }
        } else if (type === NativeEvent.LogoutAndDomainRedirect || type === NativeEvent.LogoutAndDomainRedirectMembers) {
            try {
                // A message that is not a valid URL is only traced. Popups stay up and the domain
                // is unchanged.
                val url = URL(message)
                PopupManager.PopupOps.dismissAll()
                DataRegistry.config.domain = url
                LoginSingleton.getInstance().handleSessionResponse()
            } catch (e: MalformedURLException) {
                ErrorReporter.trace("unable to get url from LogoutAndDomainRedirect in SingleAccountUS", message)
            }
        }
    }

    override fun onDismiss() {
        val popup = this.popupView
        if (popup != null) {
            PopupManager.PopupOps.removePopup(popup)
        }

        this.popupView = null
        // The page callback is posted to the web view, not run inline. With no web view bound, the
        // page is not told.
        this.webView?.post { 
            sendPopupDeclined(this)
        }

        DataRegistry.dispatcher.unsubscribe("#SA#")
    }

    override fun onActiveChanged(user: User, active: Boolean) {
        if (!DataRegistry.user.isLoggedIn) {
            DataRegistry.user.removeDelegate(this)
            GeolocationManager.getInstance().removeDelegate(this)
            // Clearing the property also removes this manager as delegate of the old web view.
            this.webViewProperty = null
        }
    }

    override fun onAccepted() {
        val popup = this.popupView
        if (popup != null) {
            PopupManager.PopupOps.removePopup(popup)
        }

        this.popupView = null
        this.webView?.post {
            sendPopupAccepted(this)
        }

        DataRegistry.dispatcher.unsubscribe("#SA#")
    }

    var webViewProperty: WebViewContainer?
        get() = this.webView
        set(value) {
            val current = this.webView
            // Setting the same view again returns early, so the manager is not registered twice
            // and the state is not resent.
            if (value == current) return
            this.webView?.removeDelegate(this)
            value?.addDelegate(this)
            this.webView = value
            val state = this.state
            // A newly bound view gets the latest known state right away, or the state is marked
            // pending until the page renders.
            if (state != null) {
                dispatchState(state)
            }
        }

    override fun onStateChanged(state: String) {
        this.state = state
        // Without a web view the state is only stored. The property setter sends it once a view is
        // bound.
        if (this.webView != null) {
            dispatchState(state)
        }

    }

    // Until the page has rendered, the state is only marked as pending
    private fun dispatchState(state: String) {
        if (pageReady) {
            this.state = state
            webView?.post {
                sendGeoLocationChanged(this, state)
            }
        } else statePending = true
    }

    private fun flushState() {
        // Only the latest state is sent. If states A and then B arrive before render, only B
        // reaches the page.
        val currentState = state
        if (currentState != null) dispatchState(currentState)
    }



    companion object {
        private fun sendGeoLocationChanged(manager: SingleAccountManager, state: String) {
            // Builds a script such as callbackName("B") from the name registered for
            // GeoLocationChanged. The state is placed between double quotes as it stands.
            manager.webView?.evaluateScript(JsMethodRegistry.findMethodName(NativeCallback.GeoLocationChanged) + "(\"" + state + "\")")
        }

        private fun sendPopupAccepted(manager: SingleAccountManager) {
            manager.webView?.evaluateScript(JsMethodRegistry.findMethodName(NativeCallback.StatePopupAccepted) + "()")
        }

        private fun sendPopupDeclined(manager: SingleAccountManager) {
            manager.webView?.evaluateScript(JsMethodRegistry.findMethodName(NativeCallback.StatePopupDeclined) + "()")
        }
    }
}
