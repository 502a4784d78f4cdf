package com.calbeza.quickdepositmodule

import android.os.Looper
import com.calbeza.betslipmodule.ScriptRecordingWebView
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.WebViewContainer
import com.calbeza.headermodule.HeaderView
import com.calbeza.headermodule.awaitView
import com.calbeza.headermodule.startApp
import com.calbeza.pushnotificationslib.post
import com.calbeza.startupmodule.pageLoads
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
 * 3-D Secure, the card issuer's challenge page shown; the page's part played (ready, challenge, complete); then it
 * opens again.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptRecordingWebView::class])
class ThreeDSecureTest {
    private val start = startApp(loggedIn = true)
    @After fun stop() = start.server.stop()

    @Test
    fun challengePageCompletesTheDepositAndTheBalanceIsPulled() {
        start.tap(start.awaitView<HeaderView>()!!.children.filterIsInstance<ContextualView>().first())
        val form = start.awaitView<QuickDepositSection>()!!
        start.views(form).filterIsInstance<QuickDepositAmountField>().single().text = "600"   // over 500
        start.views(form).filterIsInstance<CvvInputField>().single().text = "123"
        start.tap(start.views(form).filterIsInstance<QuickDepositView>().single())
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
        page.post(NativeEvent.Members, """{"message":"DEPOSIT_COMPLETE","success":"true"}""")
        assertNotNull(start.await { Unit.takeIf { start.find<ThreeDS2ChallengeView>() == null } })
        assertNotNull(start.await { start.server.records().count { it.path == "/balancedataapi/pullbalance" }.takeIf { it > pulls } })
        // The header's deposit then opens it again, with its form.
        start.tap(start.await { start.find<HeaderView>()!!.children.filterIsInstance<ContextualView>().first().takeIf { it.visible } }!!)
        assertNotNull(start.awaitView<QuickDepositSection>())
    }
}
