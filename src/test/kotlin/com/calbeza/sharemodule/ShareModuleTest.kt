package com.calbeza.sharemodule

import android.app.Application
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShareModuleTest {
    @Test
    fun shareOpensTheChooserWithTheTextAndNullContentSharesNothing() {
        val app = RuntimeEnvironment.getApplication()
        val activity = org.robolectric.Robolectric.buildActivity(android.app.Activity::class.java).setup().get()

        ShareModule.shareContent(activity, ShareModule.ReferAFriendShareContent("Join me", "Use code AB12"))

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals("Join me", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("Use code AB12", send.getStringExtra(Intent.EXTRA_TEXT))

        ShareModule.shareContent(app, null)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
