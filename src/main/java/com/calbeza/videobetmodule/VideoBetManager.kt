/*
 * Holds one shared VideoBetManager that owns the chrome client, the registered CvvInputField
 * sessions and the bet slip used when opening the overlay. register wraps each component in a
 * session. It keeps the latest EditBetsHost session as the target for onMessage, and that host as
 * the bet slip when it is a BetSlipModule. open leaves the overlay untouched until a bet slip is
 * registered, but it registers with ViewStateRegistry either way. close undoes both steps.
 */
package com.calbeza.videobetmodule

import android.content.Context
import backpress.ViewStateListener
import backpress.ViewStateRegistry
import com.calbeza.betslipmodule.BetSlipModule
import com.calbeza.gen6.data.EditBetsHost
import com.calbeza.gen6.ui.PopupComponent
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.ViewEventListener
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.WebViewContainer

class VideoBetManager : ViewEventListener, ViewStateListener
{
    private var session: CvvInputField? = null;

    private var betSlip: BetSlipModule? = null;

    override fun onBackPressed(): Boolean {
        // Returning true reports every back press as handled while this manager is registered.
        return true;
    }

    private val chromeClient = VideoBetChromeClient();

    private val sessions: ArrayList<CvvInputField> = ArrayList<CvvInputField>();

    companion object {
        private val instance = VideoBetManager();

        fun getInstance(): VideoBetManager {
            return VideoBetManager.instance;
        }

        fun close(context: Context) {
            instance.chromeClient.close(context);
            ViewStateRegistry.unregister(getInstance());
        }

        fun open(webView: WebViewContainer, popUpComponent: ValidatedLayout) {
            getInstance().betSlip?.let bs@{
                instance.chromeClient.open(webView, popUpComponent, getInstance().betSlip!!);
            }
            ViewStateRegistry.register(getInstance());
        }

        fun refresh() {
            instance.sessions.forEach { it ->
                it.refresh()
            }
        }

        fun <T> register(
            webView: WebViewContainer,
            component: T,
            delegate: VideoBetDelegate
        ) where T: ValidatedLayout, T: PopupComponent{
            val session = CvvInputField(webView, component);
            if (component is EditBetsHost) {
                (component as? EditBetsHost)?.let {
                    instance.session = session;

                    // For a host that is not a BetSlipModule, as? yields null and clears any bet
                    // slip set before.
                    instance.betSlip = (component as? BetSlipModule);
                };
            }
            // Every component's session is kept for refresh, whether or not it is an EditBetsHost.
            instance.sessions.add(session);
            instance.chromeClient.addDelegate(delegate);
        }

        fun onMessage(type: NativeEvent, message: String) {
            instance.session?.let {
                it.onMessage(type, message);
            }
        }
    }
}
