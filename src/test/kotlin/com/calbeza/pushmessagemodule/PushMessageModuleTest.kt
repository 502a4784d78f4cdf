package com.calbeza.pushmessagemodule

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.net.ConnectionDetails
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.WebViewContainer
import com.calbeza.gen6.util.SESSION
import com.calbeza.gen6.util.logIn
import com.calbeza.pushnotificationslib.post
import com.calbeza.startupmodule.Startup
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/** On login the account's messages come over the stream; one with its action opens the members popup, whose completion marks it read; so does one pushed later. */
@RunWith(RobolectricTestRunner::class)
class PushMessageModuleTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    @Test
    fun accountMessageOnLoginOpensTheMembersPopupAndIsMarkedReadWhenThePageCompletes() {
        // The session stream's address in the app's own setting (nothing in the tree fills it yet).
        DataRegistry.config.privateConnectionDetails.add(
            ConnectionDetails(URL(start.server.httpUrl()).host, start.server.pushPort(), 4, "", "test-device"))
        DataRegistry.user.userId = "u-42"
        start.homePage()
        assertNotNull(start.await { start.server.push().clientCount().takeIf { it > 0 } })

        logIn(start.server)
        val command = start.await { start.server.records().firstOrNull { it.kind == "publish" && it.path == "command" } }!!
        assertEquals("getMessage\u0001$SESSION\u0002SPTBK\u0002u-42", command.body)
        val page = start.await { start.find<MembersView>() }!!.getChildAt(0) as WebViewContainer
        assertTrue(shadowOf(page.webview).lastLoadedUrl.endsWith("/redirectionapi/router?pageid=61&prdid=1&platformid="))

        // The page says it is done: the message is marked read and the popup closes.
        page.post(NativeEvent.Members, """{"message":"IFRAME_COMPLETE"}""")
        val update = start.await { start.server.records().firstOrNull { it.path == "/pushmessagingapi/updatemessage" } }!!
        val sent = update.query + StandInServer.parseQuery(update.body)
        assertEquals(mapOf("GI" to "7001", "ST" to "2", "token" to SESSION), sent.filterKeys { it in setOf("GI", "ST", "token") })
        assertNotNull(start.await { Unit.takeIf { start.find<MembersView>() == null } })

        // The login reload (the page's part played): the session's stream reconnects; a message pushed later opens the popup.
        start.pageSendsSportsConfiguration()
        assertNotNull(start.await { start.server.records().firstOrNull { it.kind == "subscribe" && it.path == "S_$SESSION" } })
        // A record without an action ahead of it is passed over; the popup gets a live page of its own (the closed one's was destroyed).
        start.server.push().sessionMessage(SESSION, "M\u00017003\u0002\u00024\u00022\u0002Limits\u00022026-12-31T00:00:00Z\u00021" +
            "\u00017002\u0002A\u00024\u00022\u0002Limits\u00022026-12-31T00:00:00Z\u00021")
        val second = start.await { start.find<MembersView>()?.getChildAt(0) as? WebViewContainer }!!
        assertFalse(shadowOf(second.webview).wasDestroyCalled())
    }
}
