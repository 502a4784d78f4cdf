/*
 * Routes JS bridge messages either to launching another installed app or, after URL-decoding, to
 * the Navigator.
 */
package com.calbeza.mainmodule

import android.content.Intent
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.JsMessageReceiver
import com.calbeza.sportsbook.App
import java.net.URLDecoder

/**
 * Routes messages from the WebView JS bridge either to a native app launch
 * or to the Navigator, depending on message content.
 */
internal class WebMessageRouter : JsMessageReceiver {

    override fun postMessage(message: String) {
        // Any message containing "launchApp" anywhere is treated as an app-launch request.
        if (message.indexOf("launchApp") > -1) {
            val applicationContext =
                App.applicationContext
            if (applicationContext != null) {
                // The package name is the second "/"-separated segment, so "launchApp/some.pkg"
                // looks up "some.pkg".
                val intent: Intent? = message.split("/").getOrNull(1)?.let {
                    applicationContext.packageManager.getLaunchIntentForPackage(it)
                }
                if (intent != null) {
                    applicationContext.startActivity(intent)
                    return
                }
            }
            // Reached when there is no application context, no second segment or no launch intent
            // for the package.
            ErrorReporter.trace("Error Launching $message app - check format of incoming message and that app is installed")
        } else {
            // Percent-escapes are decoded as UTF-8 before navigating, so "%23a" becomes "#a" and
            // "+" becomes a space.
            val url = URLDecoder.decode(message, "utf-8")
            Navigator.navigateTo(url)
        }
    }
}
