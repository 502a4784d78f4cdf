package com.calbeza.activitylimitmodule

import android.content.Intent
import android.net.Uri
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.JsMessageReceiver
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.sportsbook.App
import com.google.gson.Gson

/**
 * Handles JSON messages posted by the members reality check page.
 */
internal class RealityCheckMessageHandler(private val realityCheckView: MembersRealityCheckView) : JsMessageReceiver {
    override fun postMessage(message: String) {
        if (message.isEmpty()) return

        // Malformed JSON is logged and dropped; a null result also ends handling.
        val payload = try {
            Gson().fromJson(message, MembersPayload::class.java)
        } catch (e: Exception) {
            ErrorReporter.trace("Failed to decode MembersPayload - ${e.message}")
            null
        } ?: return

        // Message names not listed here are ignored.
        when (payload.message) {
            "IFRAME_LOADED" -> {
                // Notify the webpage that the iframe is hosted
                realityCheckView.webView.evaluateScript("window.postMessage({ message: \"IFRAME_HOSTED\"})")

            }

            "IFRAME_COMPLETE" -> {
                // Tell the delegate whether the customer is still logged in
                if (DataRegistry.user.isLoggedIn)
                    // Whether the customer is still logged in decides continue or decline before
                    // the popup closes.
                    realityCheckView.membersRealityCheckDelegate?.onContinue()
                else
                    realityCheckView.membersRealityCheckDelegate?.onDecline()

                // Close the iframe
                PopupManager.removePopup(realityCheckView)
            }

            "NAV_BROWSER" -> {
                // Open the URL outside the app
                val url = payload.url?.takeIf { it.isNotEmpty() } ?: return
                val uri: Uri? = Uri.parse(url)
                when (uri) {
                    null -> return
                    else -> {
                        // A missing or empty url ends handling. With no current activity nothing
                        // opens.
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = uri
                        App.currentActivity?.startActivity(intent)
                    }
                }
            }
        }
    }

}
