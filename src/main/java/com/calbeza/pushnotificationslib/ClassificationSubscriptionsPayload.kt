/*
 * Internal payload that pairs a device id with an array of classification strings, and compares
 * and hashes that array by its contents.
 */
package com.calbeza.pushnotificationslib

import com.calbeza.gen6.data.Marker

@Marker
internal data class ClassificationSubscriptionsPayload(val deviceId: String,
                                                       val classifications: Array<String>) {
    /**
     * contentToString prints the array's elements rather than its identity.
     */
    override fun toString(): String {
        return "ClassificationSubscriptionsPayload(deviceId=$deviceId, classifications=${classifications.contentToString()})"
    }

    /**
     * Two payloads are equal when their device ids match and their arrays hold equal elements in
     * the same order.
     */
    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            javaClass != other?.javaClass -> false
            deviceId != (other as ClassificationSubscriptionsPayload).deviceId -> false
            !classifications.contentEquals(other.classifications) -> false
            else -> true
        }
    }

    /**
     * Combines the device id hash with the array's content hash, so payloads that are equal also
     * hash alike.
     */
    override fun hashCode(): Int {
        var result = deviceId.hashCode()
        result = 31 * result + classifications.contentHashCode()
        return result
    }
}
