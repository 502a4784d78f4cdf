package com.calbeza.mainmodule

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.RuleRegistry
import com.calbeza.gen6.net.ConnectionDetails
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.JsMessageReceiver
import com.google.gson.JsonSyntaxException

/**
 * The home page's website configuration (NativeEvent.WebsiteConfig): its service rules become the
 * dispatcher's endpoint rules for pull topics, a non-empty API location replaces the configured
 * one, and non-empty connection lists replace the push connections ("host:port:transport:topics:uid"
 * each, the fields of ConnectionDetails). A message that does not decode is reported and ignored.
 */
internal class WebsiteConfigMessageHandler : JsMessageReceiver {
    override fun postMessage(message: String) {
        val config = try {
            gson.fromJson(message, WebsiteConfig::class.java)
        } catch (e: JsonSyntaxException) {
            ErrorReporter.trace("Failed to decode WebsiteConfig - ${e.message}")
            null
        } ?: return

        // Gson leaves missing fields null, whatever their declared types say.
        val rules: ServiceLocatorResponse? = config.SERVICE_RULES
        val apiLocation: String? = config.API_LOCATION
        rules?.manifest?.let { DataRegistry.dispatcher.pageSource = RuleRegistry(it) }
        if (!apiLocation.isNullOrEmpty()) {
            DataRegistry.config.apiLocation = apiLocation
        }
        val public: Array<String>? = config.CONNECTION_DETAILS
        val private: Array<String>? = config.PRIVATE_CONNECTION_DETAILS
        if (!public.isNullOrEmpty()) DataRegistry.config.connectionDetails = connections(public)
        if (!private.isNullOrEmpty()) DataRegistry.config.privateConnectionDetails = connections(private)
    }

    private fun connections(details: Array<String>) = details.mapTo(ArrayList()) {
        val (host, port, transport, topic, uid) = it.split(":", limit = 5)
        ConnectionDetails(host, port.toInt(), transport.toInt(), topic, uid)
    }
}
