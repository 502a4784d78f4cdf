package com.calbeza.sharemodule

import android.content.Intent
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.pushnotificationslib.post
import com.calbeza.startupmodule.Startup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The home page shares a referral: the chooser opens on a plain-text send with its subject and text. */
@RunWith(RobolectricTestRunner::class)
class ShareModuleTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    @Test
    fun pageShareOpensTheChooserWithTheText() {
        start.homePage().post(NativeEvent.ShareReferralCode, """{"subject":"Join me","body":"Use code AB12"}""")
        val chooser = start.await {
            generateSequence { shadowOf(start.activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
        }!!
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_SEND, "text/plain", "Join me", "Use code AB12"),
            listOf(send.action, send.type, send.getStringExtra(Intent.EXTRA_SUBJECT), send.getStringExtra(Intent.EXTRA_TEXT)))
    }
}
