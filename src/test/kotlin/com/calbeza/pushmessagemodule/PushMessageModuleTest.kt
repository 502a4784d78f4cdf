package com.calbeza.pushmessagemodule

import android.app.Application
import android.os.Looper
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.net.awaitOnMain
import com.calbeza.gen6.ui.AndroidMessageHandlers
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.TouchableView
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.util.SESSION
import com.calbeza.gen6.util.logIn
import com.calbeza.gen6.util.logOut
import com.calbeza.gen6.util.startStandIn
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PushMessageModuleTest {
    private val server = startStandIn()

    @After
    fun stop() {
        // The module, the user delegate and the popup are process-wide: later tests log in too.
        PushMessageModule.instance?.let { DataRegistry.user.removeDelegate(it) }
        PopupManager.dismissAll()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        logOut()
        server.stop()
    }

    @Test
    fun accountMessageOnLoginOpensTheMembersPopupAndIsMarkedReadWhenThePageCompletes() {
        val context = RuntimeEnvironment.getApplication()
        ValidatedLayout.setDensityFromSystem()
        val root = object : TouchableView(context) { override var touchesBegan: () -> Unit = {} }
        root.onAttachedToParent()
        PopupManager.attachRoot(root)
        DataRegistry.user.userId = "u-42"
        DataRegistry.requestHandler.reconnect()
        awaitOnMain { if (server.push().clientCount() > 0) true else null }
        PushMessageModule.init(context)

        logIn(server)

        val command = server.await({ it.kind == "publish" && it.path == "command" }, 10_000)!!
        assertEquals("getMessage\u0001$SESSION\u0002SPTBK\u0002u-42", command.body)
        val popup = awaitOnMain {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<MembersView>().firstOrNull()
        }!!
        assertTrue(PopupManager.isPopupAdded(popup))
        val page = popup.getChildAt(0) as com.calbeza.gen6.ui.WebViewContainer
        assertTrue(shadowOf(page.webview).lastLoadedUrl, shadowOf(page.webview).lastLoadedUrl.endsWith("/redirectionapi/router?pageid=61&prdid=1&platformid="))

        // The page says it is done: the message is marked read and the popup closes.
        val bridge = shadowOf(page.webview).getJavascriptInterface("androidMessageHandlers") as AndroidMessageHandlers
        bridge.postMessage(NativeEvent.Members.eventName, """{"message":"IFRAME_COMPLETE"}""")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

        val update = server.await({ it.path == "/pushmessagingapi/updatemessage" }, 10_000)!!
        val sent = update.query + standin.StandInServer.parseQuery(update.body)
        assertEquals(mapOf("GI" to "7001", "ST" to "2", "token" to SESSION), sent.filterKeys { it in setOf("GI", "ST", "token") })
        assertTrue(awaitOnMain { if (PopupManager.isPopupAdded(popup)) null else true }!!)
    }
}
