package com.calbeza.pushnotificationslib

import com.google.firebase.messaging.FirebaseMessagingService

import k5.u_2

/** This is the [FirebaseMessagingService] which receives push messages and passes their data on to the app. */

class PushNotificationsService : FirebaseMessagingService() {


    override fun onMessageReceived(remoteMessage: u_2) {

        // Only messages that carry a data package are handled.
        if(remoteMessage.m().isNotEmpty())
        {
            // Hands over the same data package checked above, together with the service's base
            // context.
            PushManager.dispatchMessage(remoteMessage.m(), baseContext)

        }
    }
}
