/*
 * Answers a page's question about which apps are installed. The JSON message names the packages
 * and a callback. Each package is looked up through the package manager, and the resulting
 * name-to-boolean map is sent back by calling the callback in the page with its JSON.
 */
package com.calbeza.mainmodule

import android.content.pm.PackageManager
import com.calbeza.gen6.ui.JsMessageReceiver
import com.calbeza.gen6.ui.WebViewContainer
import com.google.gson.Gson

internal class InstalledPackagesHandler(private val webView: WebViewContainer) : JsMessageReceiver {
    override fun postMessage(message: String) {
        val decodedResult = Gson().fromJson(message, SiteSearchGamingHandlerPayload::class.java)
        val checkMap : MutableMap<String, Boolean> = mutableMapOf<String, Boolean>()
        decodedResult.schemes.forEach {
            // A name listed twice collapses into one key, and an empty list sends back "{}".
            checkMap[it] = isPackageInstalled(it, webView.context.packageManager)
        }
        val returnObj = Gson().toJson(checkMap)
        webView.evaluateScript(
            "${decodedResult.callback}('${returnObj}')")
    }

    private fun isPackageInstalled(packageName: String, packageManager: PackageManager): Boolean {
        return try {
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
