/*
 * Shared keys for push payloads and stored preferences, the suffix added to FCM tokens, and the
 * link formats used by PushManager.formatLink.
 */
package com.calbeza.pushnotificationslib

object PushConstants {
    const val INSTANCE_ID_TOKEN_KEY = "InstanceIdToken"
    const val ALERT_KEY = "alert"
    const val SUBJECT_KEY = "subject"
    const val BODY_KEY = "body"
    const val SOUND_KEY = "sound"
    const val ANDFCM_SUFFIX = "@ANDFCM"
    const val LINK_KEY = "link"
    const val PUSH_KEY = "push"
    /**
     * The %s receives the key built from a dash-separated payload link.
     */
    const val EVENT_LINK_FORMAT = "#/IP/EV%s"
    const val MESSAGE_LINK = "#/MB/"
}
