/*
 * Opens an OAuth URL in a Custom Tab and passes the redirect result to a web view as a
 * NAV_OAUTH_COMPLETE message, given to a named script callback. launchCustomTab sets the state to
 * WAITING and registers the handler for incoming intents. A matching redirect URI marks RECEIVED
 * and sends the parsed code or error. A return from the tab with no redirect within the delay
 * marks TIMED_OUT and sends an error instead. Both paths unregister the handler.
 */
package com.calbeza.loginlib

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.WebViewContainer
import com.calbeza.gen6.ui.after
import com.calbeza.sportsbook.ActivityRequestCode
import com.calbeza.sportsbook.AppDelegate
import com.calbeza.sportsbook.IntentHandler
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * The web view is held weakly, so a relay after it is gone only traces an error.
 */
class OauthRedirectHandler(private val url: String, private val webView: WeakReference<WebViewContainer>, private val callback: String): IntentHandler {
    private var state = RedirectState.NONE

    data class NavOauthRedirectResponse(private val dataString: String){
        val code = parseParam("code","&")

        /**
         * Returns an empty string if the param is missing. For example, "x&code=ab&y" and
         * "x&code=ab" both give "ab".
         */
        private fun parseParam(param: String, delimiter: String): String {
            // Values are taken as they appear in the URI, without URL decoding.
            return dataString.substringAfter("$param=", "").substringBefore(delimiter) }

        val error = parseParam("error","&")
        /**
         * The description ends at the next '#' rather than '&', so
         * 'error=denied&error_description=No#x' gives error 'denied' and description 'No'.
         */
        val errorDescription = parseParam("error_description","#")
    }

    private fun buildMessage(redirectResponse: NavOauthRedirectResponse): String {
        val more = StringBuilder()
        // JSONObject.quote escapes each value so it stays a valid string literal; a code of ab
        // yields {"message":"NAV_OAUTH_COMPLETE" , "code":"ab"}.
        if(redirectResponse.code.isNotEmpty()) { more.append(", \"$CODE_KEY\":${JSONObject.quote(redirectResponse.code)}") }
        if(redirectResponse.error.isNotEmpty()) { more.append(", \"$ERROR_KEY\":${JSONObject.quote(redirectResponse.error)}") }
        if(redirectResponse.errorDescription.isNotEmpty()) { more.append(", \"$ERROR_DESCRIPTION_KEY\":${JSONObject.quote(redirectResponse.errorDescription)}") }
        if(more.isEmpty()) {
            more.append(", \"$ERROR_KEY\":\"Unknown\"")
            more.append(", \"$ERROR_DESCRIPTION_KEY\":\"No auth code or error found in url\"") }

        return "{\"message\":\"NAV_OAUTH_COMPLETE\" $more}"
    }

    override fun handleIntent(intent: Intent) {
        // received a uri, either successful or not, immediately terminate the redirect timeout
        intent.dataString?.takeIf { it.contains("/oauth/external/callback")}?.let {
            // A redirect arriving after the timeout has already sent an error to the script, so it
            // is only traced and dropped.
            if (state == RedirectState.TIMED_OUT) {
                ErrorReporter.trace("Oauth intent received after timeout period")
                return }
            state = RedirectState.RECEIVED
            AppDelegate.removeDelegate(this)
            val redirectResponse = NavOauthRedirectResponse(it)
            webView.get()?.evaluateScript("${callback}(${buildMessage(redirectResponse)})")
                ?: ErrorReporter.trace("No webview present to relay NAV_OAUTH_COMPLETE message") } }

    fun launchCustomTab() {
        state = RedirectState.WAITING
        AppDelegate.addDelegate(this)
        // Custom Tabs view intent for the url
        val intent = Intent(Intent.ACTION_VIEW)
        // A freshly built intent has no extras, so a null session binder is always added under the
        // Custom Tabs session key, which marks the view intent as a Custom Tabs request.
        if (!intent.hasExtra("android.support.customtabs.extra.SESSION")) {
            val bundle = Bundle()
            bundle.putBinder("android.support.customtabs.extra.SESSION", null)
            intent.putExtras(bundle) }
        intent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true)
        intent.putExtras(Bundle())
        intent.putExtra("androidx.browser.customtabs.extra.SHARE_STATE", 0)
        intent.data = Uri.parse(url)
        AppDelegate.startActivityForResult(ActivityRequestCode.CUSTOM_TABS, intent) {
            // Runs after the tab activity returns; the delay lets a redirect intent arrive first
            // and move the state out of WAITING, which skips the timeout.
            after(1.0f) {
                if(state == RedirectState.WAITING) {
                    state = RedirectState.TIMED_OUT
                    AppDelegate.removeDelegate(this)
                    webView.get()?.evaluateScript("${callback}({\"message\":\"NAV_OAUTH_COMPLETE\", \"$ERROR_KEY\":\"Unknown\", \"$ERROR_DESCRIPTION_KEY\":\"The operation wasn't completed\"})")
                        ?: ErrorReporter.trace("No webview present to relay NAV_OAUTH_COMPLETE message") } } } }

    enum class RedirectState {
        NONE,
        WAITING,
        TIMED_OUT,
        RECEIVED
    }

    private companion object {
        const val CODE_KEY = "code"
        const val ERROR_KEY = "error"
        const val ERROR_DESCRIPTION_KEY = "error_description"
    }
}
