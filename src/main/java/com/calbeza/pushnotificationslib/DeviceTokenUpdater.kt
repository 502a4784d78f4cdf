/*
 * Reports a change of the device's push token to the backend with one POST whose JSON body carries
 * the old and new token. The URL is built once, from the configured domain, when the object is
 * first used. The caller's callback runs on success; a failure is only traced.
 */
package com.calbeza.pushnotificationslib

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.net.ContentType
import com.calbeza.gen6.net.HTTPLoader
import com.calbeza.gen6.net.HttpMethod
import com.calbeza.gen6.net.HttpRequest
import com.calbeza.gen6.reporting.ErrorReporter

object DeviceTokenUpdater {

    private val UPDATE_DEVICE_URL = DataRegistry.config.domain.toHostWithScheme() + "/pushnotificationsapi/updatedeviceid"

    fun updateDeviceId(oldToken: String, newToken: String, successCallback: () -> Unit) {

        val data = "{ \"OldDeviceAddress\": \"$oldToken\", \"NewDeviceAddress\": \"$newToken\"}"
        HTTPLoader().apply {
            val request = HttpRequest().apply {
                method = HttpMethod.POST
                contentType = ContentType.TEXT_JSON
                this.data = data
            }

            onError = {
                ErrorReporter.trace(
                        "Failed to update apns token",
                        "old token: $oldToken, new token: $newToken"
                )
            }

            // Runs the callback when the loader delivers a response body; the body's content isn't
            // checked.
            onBytes = {
                successCallback()
            }

            load(UPDATE_DEVICE_URL, request)
        }

    }

}
