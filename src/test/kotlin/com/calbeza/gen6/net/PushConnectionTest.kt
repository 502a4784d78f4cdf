package com.calbeza.gen6.net

import android.app.Application
import com.calbeza.gen6.config.FeatureConfig
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.PageTopicManager
import com.calbeza.gen6.data.PullDataProcessor
import com.calbeza.gen6.data.StreamDataProcessor
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.PushServer
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PushConnectionTest {

    private val server = StandInServer(StandInServer.defaultDataDir()).start()
    private val stream = StreamDataProcessor()

    @After
    fun stop() {
        stream.close(CloseReason.SEND_CLOSE)
        server.stop()
    }

    @Test
    fun subscribedTopicLoadsThenDeltaUpdatesAndCommandIsPublished() {
        val domain = URL(server.httpUrl())
        DataRegistry.config = FeatureConfig(null, domain, "/SportsBook.API/Web",
            arrayListOf(ConnectionDetails(domain.host, server.pushPort(), 4, "", "test-device")), arrayListOf())
        val topics = PageTopicManager(stream, PullDataProcessor())

        var loaded: String? = null
        topics.subscribe("OVInPlay_1_3") { loaded = it }
        topics.reconnect()

        assertEquals("OVInPlay_1_3", awaitOnMain { loaded })
        assertNotNull(DataRegistry.stemStore.getStem("OVInPlay_1_3"))
        val outcome = DataRegistry.stemStore.getStem("P1011")!!
        assertEquals("M1011", outcome.parent?.data?.getString(HashedValue.Id))
        assertEquals("6/4", outcome.data.getString(HashedValue.fractionKey))

        server.push().update("OVInPlay_1_3", "P1011", PushServer.changes("FR", "7/4"))
        assertEquals("7/4", awaitOnMain { outcome.data.getString(HashedValue.fractionKey)?.takeIf { it == "7/4" } })

        topics.sendMessage("command", "getBalance\u0001st-none\u0002SPTBK")
        val published = server.await({ it.kind == "publish" && it.path == "command" }, 5000)
        assertEquals("getBalance\u0001st-none\u0002SPTBK", published?.body)
    }
}
