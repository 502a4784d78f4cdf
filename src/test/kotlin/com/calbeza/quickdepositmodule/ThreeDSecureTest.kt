package com.calbeza.quickdepositmodule

import android.os.Looper
import com.calbeza.betslipmodule.ScriptRecordingWebView
import com.calbeza.gen6.navigation.NavigationContent
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.WebViewContainer
import com.calbeza.headermodule.HeaderView
import com.calbeza.headermodule.awaitView
import com.calbeza.headermodule.startApp
import com.calbeza.mainmodule.TouchHandlingContainer
import com.calbeza.pushnotificationslib.post
import com.calbeza.startupmodule.pageLoads
import com.calbeza.tabbarmodule.HomeTab
import com.calbeza.tabbarmodule.SportsTab
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

/**
 * A quick deposit from the header over the account's 3-D Secure limit: polled until the backend asks for
 * 3-D Secure, the card issuer's challenge page shown; the page's part played (ready, challenge, complete or
 * declined); then nothing is left over the screen (the popup root hidden and empty): a finger on a tab opens it,
 * and the header's deposit opens the form again.
 */
@Config(shadows = [ScriptRecordingWebView::class], qualifiers = "w360dp-h640dp-xhdpi")
abstract class ThreeDSecureDeposit(private val success: Boolean) {
    private val start = startApp(loggedIn = true)
    @After fun stop() = start.server.stop()

    @Test
    fun challengePageEndsTheDepositAndLeavesTheScreenFree() {
        start.finger(start.awaitView<HeaderView>()!!.children.filterIsInstance<ContextualView>().first())
        val panel = start.awaitView<QuickDepositPanel>()!!
        val form = start.await { start.find<QuickDepositSection>()?.takeIf { it.visible && it.y >= panel.y + panel.height } }!!
        start.views(form).filterIsInstance<QuickDepositAmountField>().single().text = "600"   // over 500
        start.views(form).filterIsInstance<CvvInputField>().single().text = "123"
        start.finger(start.views(form).filterIsInstance<QuickDepositView>().single())
        // The poll's timer runs in real time: the looper's clock keeps pace, so the form's spinner and
        // closing (which empties the fields the challenge takes) come no sooner than on a device.
        repeat(130) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) }

        val challenge = start.awaitView<ThreeDS2ChallengeView>(15_000)!!
        assertNotNull(start.server.records().firstOrNull { it.path == "/moswrapperapi/querypayment" })
        val page = start.await { start.views(challenge).filterIsInstance<WebViewContainer>().firstOrNull() }!!
        assertTrue(page.url, "/members/redirect?url=%2Fpayments%2F3ds%2Fchallenge" in page.url)
        page.pageLoads()
        page.post(NativeEvent.Members, """{"message":"READY","callback":"tds"}""")
        val scripts = Shadow.extract<ScriptRecordingWebView>(page.webview).scripts
        assertNotNull(start.await { scripts.firstOrNull { it.startsWith("""tds({"message": "DEPOSIT","trackingGuid": "tg-st-7c1e5a0b", "cv2":"123", "amount": "600"""") } })
        page.post(NativeEvent.Members, """{"message":"CHALLENGE"}""")
        assertNotNull(start.await { page.alpha.takeIf { page.visible && it == 1f } })   // revealed

        val pulls = start.server.records().count { it.path == "/balancedataapi/pullbalance" }
        page.post(NativeEvent.Members, """{"message":"DEPOSIT_COMPLETE","success":"$success","errorTitle":"Declined"}""")
        assertNotNull(start.await { Unit.takeIf { start.find<ThreeDS2ChallengeView>() == null } })
        if (success) assertNotNull(start.await { start.server.records().count { it.path == "/balancedataapi/pullbalance" }.takeIf { it > pulls } })
        assertNotNull(start.await { start.find<TouchHandlingContainer>()!!.takeIf { !it.visible && it.childCount == 0 } })
        start.finger(start.find<SportsTab>()!!)
        assertNotNull(start.await { Navigator.instance.currentContent.takeIf { it == NavigationContent.SPORTS } })
        start.finger(start.find<HomeTab>()!!)
        start.finger(start.await { start.find<HeaderView>()?.children?.filterIsInstance<ContextualView>()?.first()?.takeIf { it.visible } }!!)
        assertNotNull(start.await { start.find<QuickDepositSection>()?.takeIf { it.visible } })
    }
}

@RunWith(RobolectricTestRunner::class)
class ThreeDSecureTest : ThreeDSecureDeposit(success = true)

@RunWith(RobolectricTestRunner::class)
class ThreeDSecureDeclinedTest : ThreeDSecureDeposit(success = false)
