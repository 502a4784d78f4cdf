package com.calbeza.mainmodule

import com.calbeza.applicationpreferences.BalancePreferences
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.gen6.ui.JsMessageReceiver
import com.calbeza.gen6.ui.WebViewContainer
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.loginlib.LoginHeaderController
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import java.lang.ref.WeakReference
import kotlin.reflect.full.createInstance

internal class QuickDepositHandler(webView: WebViewContainer): JsMessageReceiver {
    private val webViewRef = WeakReference(webView)

    override fun postMessage(message: String) {
        // Handle quick deposit javascript bridge method
        try {
            val launchQuickDepositPayload = gson.fromJson(message, LaunchQuickDepositPayload::class.java)

            // Use the cached preferences, else the stored JSON, else a fresh default instance
            val balance: BalancePreferences
            val key = BalancePreferences::class.qualifiedName
            if (key == null) {
                balance = BalancePreferences::class.createInstance()
            } else {
                val cached = UserPreferences.cache[key]
                if (cached != null) {
                    balance = cached as BalancePreferences
                } else {
                    val json = UserPreferences.sharedPreferences?.getString(key, null)
                    balance = if (json != null) {
                        try {
                            Gson().fromJson<BalancePreferences>(json, object : TypeToken<BalancePreferences>() {}.type)
                        } catch (e: Exception) {
                            BalancePreferences::class.createInstance()
                        }
                    } else {
                        BalancePreferences::class.createInstance()
                    }
                    UserPreferences.cache[key] = balance
                }
            }
            balance.balance = launchQuickDepositPayload.amount

            val oldBalance = DataRegistry.userData.balanceData?.balanceString


            LoginHeaderController.getInstance().show()

            val newBalance = DataRegistry.userData.balanceData?.balanceString

            webViewRef.get()?.let { webView ->
                webView.evaluateScript(launchQuickDepositPayload.callback + "(${oldBalance != newBalance})")
            }

        } catch (e: JsonSyntaxException) {
            InfoReporter.log (LogGroup.QUICK_DEPOSIT_ENTRY, "Could not decode quick deposit payload data from message -> ${message}")
        }
    }
}
