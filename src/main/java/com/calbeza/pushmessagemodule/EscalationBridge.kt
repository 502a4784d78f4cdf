/*
 * Receives JSON messages posted by the page in a MembersView popup and acts on the message value.
 * IFRAME_COMPLETE runs the view's completed callback and then closes the popup. NAV_MEMBERS closes
 * the popup and navigates to a hosted redirect on the members host.
 */
package com.calbeza.pushmessagemodule

import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.gen6.ui.JsMessageReceiver
import com.calbeza.gen6.ui.PopupManager
import com.google.gson.Gson

/**
 * memberView is the popup whose page this bridge serves (nothing else sets it).
 */
class EscalationBridge(private var memberView: MembersView? = null): JsMessageReceiver {

    override fun postMessage(message: String) {
        // A decode exception is traced and treated as null, and a null payload returns without any
        // action.
        val payload = try {
            Gson().fromJson(message, EscalatedActivityPayload::class.java)
        } catch (e: Exception) {
            ErrorReporter.trace("Failed to decode EscalatedActivityPayload - $e")
            null
        } ?: return

        // A null or unrecognised message value matches no branch and has no effect.
        when(payload.message) {

            "IFRAME_COMPLETE" -> {
                memberView?.completed?.invoke()
                memberView?.let { PopupManager.removePopup(it) }
            }

            "NAV_MEMBERS" -> {
                memberView?.let { PopupManager.removePopup(it) }
                // The host is the configured domain with scheme, with every "www" in it replaced
                // by "members".
                Navigator.navigateTo("${DataRegistry.config.domain.toHostWithScheme().replace("www", "members")}/he/helpers/HostedRedirect.aspx?prdid=1&platformid=${DataRegistry.user.platformId}")
            }
        }
    }

}
