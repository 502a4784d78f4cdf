package com.calbeza.pushnotificationslib

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import androidx.test.platform.app.InstrumentationRegistry
import com.calbeza.gen6.navigation.NavigationContent
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.gen6.ui.NativeCallback
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.sportsbook.AppDelegate
import com.calbeza.startupmodule.Startup
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A data message from FCM is shown on the channel of its sound; its tap opens the event in play. */
@RunWith(RobolectricTestRunner::class)
class PushNotificationTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    @Test
    fun dataMessageIsShownAndItsTapOpensTheLink() {
        val service = Robolectric.buildService(PushNotificationsService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("subject", "Goal"); putString("body", "Home 1-0 Away"); putString("sound", "0"); putString("link", "1-2-3-4-5")
        }))

        val shown = shadowOf(start.activity.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(listOf("ZERO_CHANNEL", "Goal", "Home 1-0 Away"), listOf(shown.channelId,
            shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString(), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString()))
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals(AppDelegate::class.java.name, tap.component?.className)

        start.homePage()
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(start.activity, tap)
        assertNotNull(start.await { Navigator.instance.currentContent.takeIf { it == NavigationContent.INPLAY } })
    }
}
