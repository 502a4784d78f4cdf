/*
 * Starts a quick deposit for the page. The requested amount is stored in the balance preferences,
 * and the login header is shown. The page's named callback then receives a JavaScript boolean
 * saying whether the user's balance changed while the header was being shown.
 */
package com.calbeza.mainmodule

import com.calbeza.applicationpreferences.BalancePreferences
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.gen6.ui.JsMessageReceiver
import com.calbeza.gen6.ui.WebViewContainer
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.loginlib.LoginHeaderController
import com.google.gson.JsonSyntaxException
import java.lang.ref.WeakReference

internal class QuickDepositHandler(webView: WebViewContainer): JsMessageReceiver {
    private val webViewRef = WeakReference(webView)

    override fun postMessage(message: String) {
        // Handle quick deposit javascript bridge method
        try {
            val launchQuickDepositPayload = gson.fromJson(message, LaunchQuickDepositPayload::class.java)

            // Use the cached preferences, else the stored JSON, else a fresh default instance
            val balance = UserPreferences.initializeAdditionalPreferences<BalancePreferences>()
            // Stores the amount before the header is shown, so the header can read it.
            balance.setBalance(launchQuickDepositPayload.amount)

            // Captured before show() so it can be compared with the value afterwards.
            val oldBalance = DataRegistry.user.balanceData.balance


            LoginHeaderController.instance.show()

            // A change is detected only if show() updates balanceData before it returns; an update
            // made later still reports false.
            val newBalance = DataRegistry.user.balanceData.balance

            webViewRef.get()?.let { webView ->
                webView.evaluateScript(launchQuickDepositPayload.callback + "(${oldBalance != newBalance})")
            }

        } catch (e: JsonSyntaxException) {
            // A decode failure is logged and the page's callback is never called.
            InfoReporter.log (LogGroup.QUICK_DEPOSIT_ENTRY, "Could not decode quick deposit payload data from message -> ${message}")
        }
    }
}
