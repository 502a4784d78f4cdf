/*
 * Routes JSON messages posted from the members web page inside a WebCard to native actions, and
 * answers by evaluating JavaScript callbacks in that card's web view. postMessage decodes each
 * message with Gson into WebviewCardMembersPayload and dispatches on its message field. The
 * actions cover cookie and settings updates, Google Pay checks and payments, camera card scanning,
 * external scheme checks and launches, attribution events and OAuth login. When NAV_MEMBERS
 * reports a login change, the hosted redirect is held back: the bridge registers as a SportsConfig
 * delegate, and onConfigParsed loads the redirect after the next config parse, with
 * redirectPending carrying that state between the two.
 */
package com.calbeza.cardstack

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import com.calbeza.appsflyermodule.AppsFlyerEvent
import com.calbeza.appsflyermodule.AppsFlyerTracker
import com.calbeza.appsflyermodule.RevenueEventKey
import com.calbeza.cardiomodule.CardIoScanner
import com.calbeza.gen6.cookies.CookieRepository
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.SportsConfig
import com.calbeza.gen6.data.OddsFormat
import com.calbeza.gen6.data.SportsConfigDelegate
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.gen6.ui.JsMessageReceiver
import com.calbeza.gen6.ui.after
import com.calbeza.googlepaymodule.GooglePayHolder
import com.calbeza.googlepaymodule.PayloadParser
import com.calbeza.loginlib.OauthRedirectHandler
import com.calbeza.sportsbook.App
import com.google.gson.Gson
import io.card.payment.CardIOActivity
import java.lang.ref.WeakReference
import java.net.MalformedURLException
import java.net.URL

/**
 * Receives web messages through JsMessageReceiver and config-parsed notifications through
 * SportsConfigDelegate; the second is only subscribed while a redirect is pending.
 */
internal class CardMembersBridge(context: Context, card: WebCard) : SportsConfigDelegate, JsMessageReceiver {
    /**
     * Set in NAV_MEMBERS when the login state changes and cleared only in onConfigParsed, so any
     * NAV_MEMBERS arriving in between also defers to the config parse instead of loading the
     * redirect itself.
     */
    private var redirectPending = false
    /**
     * Taken from the constructor context once and used for the customSchemes_schemesSupported
     * lookup.
     */
    val packageManager: PackageManager = context.packageManager
    /**
     * Nullable so the card can be detached; once it is null, postMessage ignores every message and
     * onConfigParsed loads nothing.
     */
    var card: WebCard? = card

    override fun postMessage(message: String) {
        val card = card ?: return
        // An empty message is dropped without any error trace.
        if (message != "") {
            val payload: WebviewCardMembersPayload?
            try {
                // A decode failure is traced with the exception text and the message is dropped,
                // so no callback is sent back to the page.
                payload = Gson().fromJson(message, WebviewCardMembersPayload::class.java)
            } catch (e: Exception) {
                ErrorReporter.trace("Failed to decode MembersPayload - " + e.message)
                return
            }
            if(payload == null) {
                return
            }
            // Branches that end in return handle the message fully; IFRAME_COMPLETE with a login
            // or session flag, REAUTH_COMPLETE and SESSION_UPDATED fall through to the loggedIn
            // toggle at the end.
            if (payload.message == "IFRAME_COMPLETE") {
                // The delegate is held weakly, so the notification is skipped if it has been
                // released.
                card.delegate?.get()?.onCardOpened(card)
                // Only the exact string "1" counts as set, so "0", null or "true" return here
                // without toggling loggedIn.
                if (payload.loginStateChanged != "1" && payload.sessionTerminated != "1")
                    return
            }
            else if(payload.message == "REAUTH_COMPLETE") {}
            else if(payload.message == "SESSION_UPDATED") {
                card.preventReplay = true
            }
            else if(payload.message == "NAV_3RDPARTY") {
                Navigator.navigateTo(payload.url ?: "")
                return
            }
            else if(payload.message == "NAV_MEMBERS"){
                card.preventReplay = true
                // Each optional field is applied independently: a null field leaves both its
                // cookie and its DataRegistry setting unchanged.
                payload.sessionId?.let { sessionId -> CookieRepository.instance.setSessionId(sessionId.toString()) }
                payload.languageId?.let {
                    CookieRepository.instance.setCookieValue(
                        "aps03",
                        "lng",
                        it.toString()
                    )
                    DataRegistry.userSettings.languageId = it.toString()
                }
                    payload.timeZone?.let {
                        CookieRepository.instance.setCookieValue(
                            "aps03",
                            "tzi",
                            it.toString()
                        )
                        DataRegistry.user.timeZoneName = it.toString()
                    }
                    payload.oddsDisplay?.let {
                        CookieRepository.instance.setCookieValue(
                            "aps03",
                            "oty",
                            it.toString()
                        )
                        // An odds value that lookup does not recognise falls back to Fractional in
                        // settings, while the raw value is still written to the cookie.
                        DataRegistry.userSettings.oddsFormat = OddsFormat.lookup(it) ?: OddsFormat.Fractional
                    }
                    payload.inactivityTime?.let {
                        DataRegistry.userSettings.inactivityTimeout = it.toString()
                    }
                if (payload.loginStateChanged == "1" || payload.sessionTerminated == "1") {
                    redirectPending = true
                    // Flips the current flag rather than reading a new state from the payload, so
                    // two such messages in a row restore the original value.
                    DataRegistry.userSettings.loggedIn = !DataRegistry.userSettings.loggedIn
                }
                if (!redirectPending) {
                    after(1.0f) {
                        card.webView?.loadFullUrl(
                            DataRegistry.config.domain.toHostWithScheme().replace(
                                "www",
                                "members",
                                false
                            ) + "/he/helpers/HostedRedirect.aspx?prdid=1&platformid=" + DataRegistry.user.platformId
                        )
                    }
                } else {
                    // The redirect waits for onConfigParsed, which unregisters this bridge again.
                    DataRegistry.sportsConfig.addDelegate(this)
                }
                return
            }
            else if(payload.message == "GOOGLEPAY_REQUEST_SUPPORTED") {
                payload.callback?.let {c ->
                    App.currentActivity?.let{
                        // A comma-separated string such as "VISA,MASTERCARD" becomes a two-item
                        // list; a missing field passes null.
                        val cardSchemesList = payload.cardSchemes?.split(",")?.toList()
                        GooglePayHolder.manager.checkReadyToPay(cardSchemesList,payload.allowCreditCards,it) {
                            // The callback name c is placed unquoted into the script as the
                            // function to call, so the page must send a callable JavaScript name.
                            card.webView?.evaluateScript("${c}({\"message\": \"GOOGLEPAY_SUPPORTED\", \"status\": \"${it.code}\"})")
                        }
                    }
                }
                return
            }
            else if(payload.message == "GOOGLEPAY_REQUEST_PAYMENT") {
                // The parser receives the raw message text, not the decoded payload.
                val parser = PayloadParser(message)
                payload.callback?.let { c ->
                    GooglePayHolder.manager.loadPaymentData(parser) {
                        // it.first goes into the script without quotes, while it.second is wrapped
                        // in quotes as a string.
                        card.webView?.evaluateScript("${c}({\"message\": \"GOOGLE_PAY_PAYMENT\", \"result\": ${it.first}, \"encryptedPaymentToken\": \"${it.second}\"})")
                    }
                }
                return
            }
            else if(payload.message == "GOOGLEPAY_COMPLETE_PAYMENT") {
                if(payload.success == true) {
                    InfoReporter.log(LogGroup.MEMBERS_ENTRY, "GooglePay Members Deposit Completed")
                    DataRegistry.user.balanceData.refresh()
                } else {
                    InfoReporter.log(LogGroup.MEMBERS_ENTRY, "GooglePay Members Deposit Failed")
                }
                return
            }
            else if(payload.message == "cardIO_supported") {
                val c = payload.callback
                if (c == null) {
                    ErrorReporter.trace("For the cardIO_supported post message, members aren't populating the callback for us to communicate back on the supported status")
                    return
                }
                // canReadCardWithCamera is written as the quoted string "true" or "false", not as
                // a JSON boolean.
                card.webView?.evaluateScript("${c}({\"message\": \"cardIO_supported_callback\", \"result\": \"${CardIOActivity.canReadCardWithCamera()}\", \"appPlatformId\": \"${DataRegistry.user.platformId}\"})")
                return
            }
            else if(payload.message == "CardIO_scanCard") {
                payload.callback?.let { c ->
                    App.currentActivity?.let {
                        CardIoScanner.startScan(it) {
                            // Example: an expiry month of 13 or 0, or an empty card number, is
                            // only traced, and the page gets no callback.
                            if (it.cardNumber.isEmpty() || it.expiryMonth > 12 || it.expiryMonth < 1)
                                ErrorReporter.trace("For the CardIO_scanCard post message, card scan returned invalid data")
                            else
                                card.webView?.evaluateScript("${c}({\"message\": \"CardIO_scanCard_callback\", \"result\": \"true\", \"cardNumber\": \"${it.cardNumber}\", \"expiryMonth\": ${it.expiryMonth}, \"expiryYear\": ${it.expiryYear}, \"appPlatformId\": \"${DataRegistry.user.platformId}\"})")
                        }
                    } ?: ErrorReporter.trace("For the CardIO_scanCard post message, app context doesn't exist")
                } ?: ErrorReporter.trace("For the CardIO_scanCard post message, members aren't populating the callback for us to communicate back on the scanned card")
                return
            }
            else if(payload.message == "customSchemes_schemesSupported") {
                payload.callback?.let {c ->
                    payload.schemes?.let { schemesList ->
                        val scheme = schemesList.getOrNull(0) ?: ""
                        val uri = Uri.parse("$scheme://")
                        if(scheme != "") {
                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.data = uri
                            val list = packageManager.queryIntentActivities(intent,
                                PackageManager.MATCH_DEFAULT_ONLY)
                            // When no activity can handle the scheme, nothing is sent back, so the
                            // page receives a callback only for supported schemes.
                            if(list.isNotEmpty()) {
                                // Gson quotes and escapes the scheme so it is a valid JavaScript
                                // string literal.
                                card.webView?.evaluateScript("${c}({\"message\":\"customSchemes_schemesSupported_callback\", \"schemes\":${Gson().toJson(scheme)}, \"appPlatformId\":\"${DataRegistry.user.platformId}\"})")
                            }
                        } else {
                            ErrorReporter.trace("For the customSchemes_schemesSupported post message, members aren't populating the scheme they want us to check to open, in their schemes array, or it's in an invalid format")
                        }
                    } ?: ErrorReporter.trace("For the customSchemes_schemesSupported post message, members aren't populating the scheme they want us to check to open, in their schemes array")
                } ?: ErrorReporter.trace("For the customSchemes_schemesSupported post message, members aren't populating the callback for us to communicate back on the supported status")
                return
            }
            else if(payload.message == "customSchemes_schemesSupported_openScheme") {
                if (Uri.parse(payload.scheme ?: "") == null) {
                    ErrorReporter.trace("For the customSchemes_schemesSupported_openScheme post message, members are sending an invalid url for us to hit a payment provider with: " + (payload.scheme ?: ""))
                    return
                }
                // The page gets no reply here; a missing current activity skips the launch
                // silently, and a scheme no app handles is traced.
                Uri.parse(payload.scheme ?: "")?.let { uri ->
                    App.currentActivity?.let {
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        // Required because the activity may be started outside an existing task
                        // stack.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        try {
                            it.startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            ErrorReporter.trace("For the customSchemes_schemesSupported_openScheme post message, no app can open the url: " + (payload.scheme ?: ""))
                        }
                    }
                }

                return
            }
            else if(payload.message == "USER_OPEN_ACCOUNT") {
                AppsFlyerTracker.trackEvent(AppsFlyerEvent.Registration)
                return
            }
            else if(payload.message == "USER_FIRST_DEPOSIT") {
                // A missing balance is sent as an empty revenue string.
                AppsFlyerTracker.trackEvent(AppsFlyerEvent.FirstDeposit, mapOf(
                    Pair(RevenueEventKey.Revenue.key, payload.balance ?: ""),
                    Pair(RevenueEventKey.Currency.key, DataRegistry.userSettings.currencyCode)
                ))
                return
            }
            else if(payload.message == "NAV_OAUTH_SUPPORTED") {
                // Below API 23 the request returns without a callback, so the page never learns
                // whether OAuth is supported.
                if(Build.VERSION.SDK_INT < 23) return
                if (payload.callback.isNullOrEmpty()) {
                    ErrorReporter.trace("For the NAV_OAUTH_SUPPORTED post message, members aren't populating the callback for us to communicate back on the supported status", message)
                    return
                }
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("com.examplewrapper.example.application://")
                App.currentActivity?.let { context ->
                    // Only reported as supported when no app handles the wrapper scheme
                    if (context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isNotEmpty()) {
                        return
                    }
                    // Replies through the fixed protocol callback, not through a page-supplied
                    // function, and passes the page's callback value as the JSON-encoded message.
                    card.webView?.evaluateScript("ns_hostprotocollib_protocol" +
                            ".WebkitProtocol.Callback({\"message\":" +
                            "${Gson().toJson(payload.callback)}, " +
                            "\"result\":true})")
                }
                return
            }
            else if(payload.message == "NAV_OAUTH") {
                card.webView?.let {
                    try {
                        // Built only to check that the URL parses; a malformed one is traced and
                        // nothing is launched.
                        URL(payload.url)
                    } catch (e: MalformedURLException) {
                        ErrorReporter.trace("For the NAV_OAUTH post message, members aren't providing a valid url for the Identity Provider login page", message)
                        return
                    }

                    // The web view is held weakly so the custom tab flow does not keep the card's
                    // view alive.
                    OauthRedirectHandler(payload.url ?: return, WeakReference(card.webView), "ns_hostprotocollib_protocol.WebkitProtocol.Callback").launchCustomTab()
                }
                return
            }
            else return
            // Reached only from the branches that fall through; the flag is flipped, not set from
            // the payload.
            DataRegistry.userSettings.loggedIn = !DataRegistry.userSettings.loggedIn
        }
    }

    /**
     * Acts only on the first config parse after a deferred login change; later calls return early
     * because the flag is cleared before the redirect is scheduled.
     */
    override fun onConfigParsed(config: SportsConfig) {
        if (!redirectPending) return
        redirectPending = false
        // Unregisters first so the next config parse does not load the redirect again.
        DataRegistry.sportsConfig.removeDelegate(this)
        after(1.0f) {
            // Reads card when the delayed block runs, so a card detached during the delay loads
            // nothing.
            card?.webView?.loadFullUrl(
                DataRegistry.config.domain.toHostWithScheme().replace(
                    "www",
                    "members",
                    false
                ) + "/he/helpers/HostedRedirect.aspx?prdid=1&platformid=" + DataRegistry.user.platformId
            )
        }
    }
}
