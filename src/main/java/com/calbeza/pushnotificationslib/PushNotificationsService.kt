package com.calbeza.pushnotificationslib

import com.google.firebase.messaging.FirebaseMessagingService

import com.google.firebase.messaging.RemoteMessage

/** This is the [FirebaseMessagingService] which receives push messages and passes their data on to the app. */

class PushNotificationsService : FirebaseMessagingService() {

    /** FCM hands the app a new token: it is synced with the backend (PushManager.syncToken). */
    override fun onNewToken(token: String) = PushManager.syncToken(token)


    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        // Only messages that carry a data package are handled.
        if(remoteMessage.data.isNotEmpty())
        {
            // Hands over the same data package checked above, together with the service's base
            // context.
            PushManager.dispatchMessage(remoteMessage.data, baseContext)

        }
    }
}
