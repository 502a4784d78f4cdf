/*
 * Logs the page's update request and writes a session preference under the key given in the
 * message.
 */
package com.calbeza.mainmodule

import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.gen6.ui.JsMessageReceiver
import com.calbeza.gen6.util.SessionPreferences

internal class WebViewUpdateLogger: JsMessageReceiver{
    override fun postMessage(message: String) {
        InfoReporter.log (LogGroup.SESSION_ENTRY, "Web View is updating $message")
        // Only the key is passed, so the value stored is whatever setValue uses when no value is
        // given.
        SessionPreferences.setValue(key = message)
    }
}
