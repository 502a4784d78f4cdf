/*
 * Receives push updates: a device id, or changed classification subscriptions.
 */
package com.calbeza.pushnotificationslib

interface PushListener {
    fun onDeviceId(deviceId: String)
    fun onClassificationsChanged(data: List<ClassificationSubscription>)
}
