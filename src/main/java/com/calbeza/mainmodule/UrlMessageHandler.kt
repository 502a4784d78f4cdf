/*
 * Opens a RedirectWebPage popup for each posted message and uses the message as its url. If no
 * activity is current, the message is dropped.
 */
package com.calbeza.mainmodule

import com.calbeza.gen6.ui.JsMessageReceiver
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.sportsbook.App

internal class UrlMessageHandler : JsMessageReceiver {
    override fun postMessage(message: String) {
        val context = App.currentActivity ?: return

        val redirectWebPage = RedirectWebPage(context)

        val messageLength = message.length

        // An empty message leaves url untouched by this handler, but the popup still opens.
        if (messageLength > 0) {
            redirectWebPage.url = message
        }

        PopupManager.addPopup(redirectWebPage)

    }
}
