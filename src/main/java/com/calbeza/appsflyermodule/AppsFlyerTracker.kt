package com.calbeza.appsflyermodule

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.appsflyer.attribution.AppsFlyerRequestListener
import com.calbeza.gen6.reporting.ErrorReporter

/**
 * The app's use of the AppsFlyer SDK: start once with the application, then report in-app events.
 * The account's dev key is read from the manifest meta-data "appsflyer_dev_key"; without one the
 * SDK is not started, start reports failure and events are dropped.
 */
object AppsFlyerTracker {
    private const val DEV_KEY_META_DATA = "appsflyer_dev_key"
    // The affiliate code of an install that came through an affiliate link.
    private const val SUB_LINK_KEY = "af_sub1"

    private var context: Context? = null

    /**
     * The callback hears once: true with the install's affiliate sub-link (or null) when the
     * conversion data arrives, false when the SDK cannot start or the data cannot be had.
     */
    fun start(app: Application, callback: (Boolean, String?) -> Unit) {
        val devKey = devKey(app)
        if (devKey.isNullOrEmpty()) {
            ErrorReporter.trace("AppsFlyer dev key not configured")
            callback(false, null)
            return
        }
        var told = false
        val tell = { success: Boolean, sublink: String? ->
            if (!told) {
                told = true
                callback(success, sublink)
            }
        }
        val lib = AppsFlyerLib.getInstance()
        lib.init(devKey, object : AppsFlyerConversionListener {
            override fun onConversionDataSuccess(data: MutableMap<String, Any>?) {
                tell(true, data?.get(SUB_LINK_KEY)?.toString())
            }

            override fun onConversionDataFail(error: String?) {
                tell(false, null)
            }

            override fun onAppOpenAttribution(data: MutableMap<String, String>?) {}

            override fun onAttributionFailure(error: String?) {}
        }, app)
        lib.start(app, devKey, object : AppsFlyerRequestListener {
            override fun onSuccess() {
                context = app
            }

            override fun onError(code: Int, message: String) {
                ErrorReporter.trace("AppsFlyer start failed: $code $message")
                tell(false, null)
            }
        })
    }

    fun trackEvent(event: AppsFlyerEvent, values: Map<String, Any> = emptyMap()) {
        val context = context ?: return
        AppsFlyerLib.getInstance().logEvent(context, event.eventName, values)
    }

    private fun devKey(app: Application): String? =
        app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString(DEV_KEY_META_DATA)
}
