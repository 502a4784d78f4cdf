/*
 * Shows the login header whenever the page sends a logout message.
 */
package com.calbeza.mainmodule

import com.calbeza.gen6.ui.JsMessageReceiver
import com.calbeza.loginlib.LoginHeaderPresenter

internal class LogoutMessageHandler: JsMessageReceiver {
    override fun postMessage(message: String) {
        // The message content is ignored.
        LoginHeaderPresenter.getInstance().showHeader()
    }
}
