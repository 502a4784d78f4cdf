/*
 * Acts on JSON messages posted from the user-notification popup's web page. Each message is
 * decoded into a payload whose message field picks a branch: changing the configured domain,
 * acknowledging the hosted iframe, closing or reloading the popup after login changes, navigating
 * in-app or to an external browser, reporting OAuth support, or launching an OAuth custom tab.
 * Empty or undecodable messages and unknown message kinds do nothing. A return inside a branch
 * leaves postMessage.
 */
package com.calbeza.mainmodule

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.JsMessageReceiver
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.loginlib.OauthRedirectHandler
import com.calbeza.sportsbook.App
import com.google.gson.Gson
import java.lang.ref.WeakReference
import java.net.MalformedURLException
import java.net.URL

internal class UserNotificationMessageHandler(private val userNotificationPopup: RedirectWebPage) :
    JsMessageReceiver {
    override fun postMessage(message: String) {
        if (message.isEmpty()) return

        // Gson returns null for the literal "null", and the elvis return catches that along with
        // decode failures.
        val decodedResult = try {
            Gson().fromJson(message, UserNotificationsMembersPayload::class.java)
        } catch (ex: Exception) {
            ErrorReporter.trace("Failed to decode MembersPayload - ${ex.message}")
            null
        } ?: return

        when {
            decodedResult.message == "NAV_DOMAIN" -> {
                try {
                    // The domain is assigned before the popup closes, so a malformed url throws
                    // here and leaves both the popup and the session state untouched.
                    DataRegistry.config.domain = URL(decodedResult.url)
                    PopupManager.removePopup(userNotificationPopup)
                    DataRegistry.user.sessionState = ""
                } catch (ex: MalformedURLException) {
                    decodedResult.url?.let {
                        ErrorReporter.trace(
                            "unable to get url from NAV_DOMAIN usernotification popup",
                            it
                        )
                    } ?: ErrorReporter.trace(
                        "unable to get url from NAV_DOMAIN usernotification popup",
                        "decodedResult.url is NULL in message recieved"
                    )
                }
            }
            decodedResult.message == "IFRAME_LOADED" -> {
                // Answers the page's load signal by posting IFRAME_HOSTED into the same webview.
                userNotificationPopup.webview.evaluateScript("window.postMessage({ message: \"IFRAME_HOSTED\"})")
            }
            decodedResult.message == "IFRAME_COMPLETE" -> {
                // Either flag equal to "1" flips the logged-in state. The popup then reloads if
                // members still require a notification, and closes otherwise.
                if (decodedResult.loginStateChanged == "1" || decodedResult.sessionTerminated == "1") {
                    DataRegistry.user.isLoggedIn = !DataRegistry.user.isLoggedIn
                    if (decodedResult.membersNotificationRequired == "1") {
                        userNotificationPopup.webview.reload()
                    } else {
                        PopupManager.removePopup(userNotificationPopup)
                    }
                } else {
                    PopupManager.removePopup(userNotificationPopup)
                }
            }
            decodedResult.message == "NAV_MEMBERS" -> {

                PopupManager.removePopup(userNotificationPopup)
                val membersHost = DataRegistry.config.domain.toHostWithScheme().replace("www", "members")
                Navigator.navigateTo(
                    "$membersHost/he/helpers/HostedRedirect.aspx?prdid=1&platformid=${DataRegistry.user.platformId}"
                )
            }
            decodedResult.message == "NAV_3RDPARTY" -> {
                val finalArg : String
                // Only "card|" urls close the popup, and their target is the text after the first
                // pipe: "card|/page|x" navigates to "/page", and "card|" alone navigates to "".
                // Any other url navigates as given and leaves the popup open.
                if(decodedResult.url?.startsWith("card|") == true) {
                    PopupManager.removePopup(userNotificationPopup)
                    finalArg = decodedResult.url?.split("|")?.get(1) ?: ""
                } else {
                    finalArg = decodedResult.url ?: ""
                }
                Navigator.navigateTo(finalArg)
            }
            decodedResult.message == "NAV_BROWSER" -> {
                // A null or empty url returns without launching anything.
                val uri = Uri.parse(decodedResult.url?.takeIf { it.isNotEmpty() } ?: return) ?: return
                val browserIntent = Intent(Intent.ACTION_VIEW)
                browserIntent.addCategory(Intent.CATEGORY_BROWSABLE)
                browserIntent.data = uri
                // NEW_TASK is required because the activity is started from the application
                // context rather than from an activity.
                browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                App.applicationContext?.startActivity(browserIntent)
            }

            decodedResult.message == "NAV_OAUTH_SUPPORTED" -> {
                // ignore if we aren't on marshmallow or higher
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return

                // ignore if we aren't given a callback to callback into
                if (decodedResult.callback.isNullOrEmpty()) {
                    ErrorReporter.trace(
                        "For the NAV_OAUTH_SUPPORTED post message, " +
                                "members aren't populating the callback for us to communicate back on the supported status",
                        message
                    )
                    return
                }

                // check whether any activity handles the wrapper app scheme
                val serviceIntent = Intent(Intent.ACTION_VIEW)
                serviceIntent.data = Uri.parse("com.bet365wrapper.bet365.application://")
                // Without a current activity the check is skipped and nothing is reported to the
                // page.
                val appCompatActivity = App.currentActivity ?: return

                // if none does, report the supported status back to the page
                val resolvedActivities = appCompatActivity.packageManager
                    .queryIntentActivities(serviceIntent, PackageManager.MATCH_DEFAULT_ONLY)
                if (resolvedActivities.isEmpty()) {
                    userNotificationPopup.webview.evaluateScript(
                        "ns_hostprotocollib_protocol.WebkitProtocol.Callback" +
                                "({\"message\":${Gson().toJson(decodedResult.callback)}, \"result\":true})"
                    )
                }
            }
            decodedResult.message == "NAV_OAUTH" -> {
                // the url has to be valid before it is launched
                try {
                    // The URL is built only to validate the string and is then discarded.
                    URL(decodedResult.url)
                } catch (ex: MalformedURLException) {
                    ErrorReporter.trace(
                        "For the NAV_OAUTH post message, " +
                                "members aren't providing a valid url for the Identity Provider login page",
                        message
                    )
                    return
                }
                decodedResult.url?.let {
                    // The webview is held weakly so the handler does not keep the popup alive, and
                    // results return through the named page callback.
                    val handler = OauthRedirectHandler(
                        it, WeakReference(userNotificationPopup.webview),
                        "ns_hostprotocollib_protocol.WebkitProtocol.Callback"
                    )
                    handler.launchCustomTab()
                }
            }
        }
    }

}
