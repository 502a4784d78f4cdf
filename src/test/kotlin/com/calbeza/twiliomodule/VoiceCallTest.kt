package com.calbeza.twiliomodule

import android.Manifest
import android.content.pm.PackageManager
import com.calbeza.betslipmodule.ScriptRecordingWebView
import com.calbeza.betslipmodule.scripts
import com.calbeza.gen6.ui.NativeCallback
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.pushnotificationslib.post
import com.calbeza.pushnotificationslib.registerCallback
import com.calbeza.sportsbook.PermissionType
import com.calbeza.startupmodule.Startup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.VoiceCloud

/**
 * A call the page asks for: the microphone permission, the Twilio SDK's connect (its cloud out of reach
 * here: the failure reported to the page), the speaker, the end of the call reported to the page.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VoiceCloud::class, ScriptRecordingWebView::class])
class VoiceCallTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    @Test
    fun pageCallAsksForTheMicrophoneReportsTheFailedConnectTogglesTheSpeakerAndEnds() {
        val page = start.homePage()
        val disconnected = NativeCallback.TwilioDisconnected.callbackName
        page.registerCallback(disconnected)

        page.post(NativeEvent.BetCallCall, """{"callback":"cb","token":"tk-1","number":"+61400000000"}""")
        start.await(200) { null }
        assertTrue(Manifest.permission.RECORD_AUDIO in shadowOf(start.activity).lastRequestedPermission.requestedPermissions)
        shadowOf(start.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        start.activity.onRequestPermissionsResult(PermissionType.RECORD_AUDIO.code,
            arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertNotNull(start.await { page.scripts.takeIf { "$disconnected()" in it } })

        page.post(NativeEvent.BetCallIsSpeakerOn, """{"callback":"speaker"}""")
        assertNotNull(start.await { page.scripts.takeIf { "speaker(true)" in it } })
        page.post(NativeEvent.BetCallToggleSpeaker, "{}")
        page.post(NativeEvent.BetCallIsSpeakerOn, """{"callback":"speaker"}""")
        assertNotNull(start.await { page.scripts.takeIf { "speaker(false)" in it } })

        page.post(NativeEvent.BetCallEndCall, "{}")
        assertNotNull(start.await { page.scripts.takeIf { s -> s.count { it == "$disconnected()" } == 2 } })
    }
}
