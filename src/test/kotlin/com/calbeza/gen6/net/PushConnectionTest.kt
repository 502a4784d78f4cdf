package com.calbeza.gen6.net

import android.app.Application
import com.calbeza.gen6.config.FeatureConfig
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.PageTopicManager
import com.calbeza.gen6.data.PullDataProcessor
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.data.StemListener
import com.calbeza.gen6.data.StreamDataProcessor
import java.net.URL
import java.util.Timer
import java.util.TimerTask
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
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

    private fun subscribeOverview(): PageTopicManager {
        val domain = URL(server.httpUrl())
        DataRegistry.config = FeatureConfig(null, domain, "/SportsBook.API/Web",
            arrayListOf(ConnectionDetails(domain.host, server.pushPort(), 4, "", "test-device")), arrayListOf())
        // A stem left by an earlier test would answer the subscribe without asking the server.
        DataRegistry.stemStore.getStem("OVInPlay_1_3")?.delete()
        val topics = PageTopicManager(stream, PullDataProcessor())

        var loaded: String? = null
        topics.subscribe("OVInPlay_1_3") { loaded = it }
        topics.reconnect()

        assertEquals("OVInPlay_1_3", awaitOnMain { loaded })
        assertNotNull(DataRegistry.stemStore.getStem("OVInPlay_1_3"))
        return topics
    }

    @Test
    fun subscribedTopicLoadsThenDeltaUpdatesAndCommandIsPublished() {
        val topics = subscribeOverview()
        val outcome = DataRegistry.stemStore.getStem("P1011")!!
        assertEquals("M1011", outcome.parent?.data?.getString(HashedValue.Id))
        assertEquals("6/4", outcome.data.getString(HashedValue.fractionKey))

        server.push().update("OVInPlay_1_3", "P1011", PushServer.changes("FR", "7/4"))
        assertEquals("7/4", awaitOnMain { outcome.data.getString(HashedValue.fractionKey)?.takeIf { it == "7/4" } })

        topics.sendMessage("command", "getBalance\u0001st-none\u0002SPTBK")
        val published = server.await({ it.kind == "publish" && it.path == "command" }, 5000)
        assertEquals("getBalance\u0001st-none\u0002SPTBK", published?.body)
    }

    @Test
    fun deltasInsertAndDeleteStemsAndTellTheirDelegates() {
        subscribeOverview()
        fun Stem.id() = data.getString(HashedValue.Id)
        val market = DataRegistry.stemStore.getStem("M1011")!!
        val told = mutableListOf<String>()
        val listener = object : StemListener {
            override fun onAttributesSet(stem: Stem, oldData: AttributeSet) {}
            override fun onStemAdded(parent: Stem, stem: Stem) { told += "added ${stem.id()} to ${parent.id()}" }
            override fun onStemRemoved(stem: Stem) { told += "removed ${stem.id()}" }
        }
        market.addDelegate(listener)
        DataRegistry.stemStore.getStem("P1013")!!.addDelegate(listener)

        server.push().insert("OVInPlay_1_3", "P1013", "PA;ID=P1014;NA=Other;OR=3;FR=12/1;")
        assertEquals("12/1", awaitOnMain { DataRegistry.stemStore.getStem("P1014")?.data?.getString(HashedValue.fractionKey) })
        server.push().delete("OVInPlay_1_3", "P1013")
        assertNotNull(awaitOnMain { (DataRegistry.stemStore.getStem("P1013") == null).takeIf { it } })

        assertEquals(listOf("P1011", "P1012", "P1014"), market.children.map { it.id() })
        assertEquals(listOf("added P1014 to M1011", "removed P1013"), told)
    }

    @Test
    fun serverPingIsAnsweredAndSilenceReconnects() {
        subscribeOverview()
        server.push().ping("ping-1")
        assertEquals("ping-1", server.await({ it.kind == "ping" }, 5000)?.body)

        // 80 s without topic messages: the idle timer's task (a java.util.Timer) is run now.
        val (dueInMs, idle) = idleTimerTask()
        assertTrue("$dueInMs", dueInMs in 70_000..80_000)
        val firstClient = server.records().first { it.kind == "subscribe" }.body
        idle.run()
        val again = awaitOnMain { server.records().firstOrNull { it.kind == "subscribe" && it.body != firstClient } }
        assertTrue(again!!.path.split(",").contains("OVInPlay_1_3"))
    }

    /** The pending idle-timer task and the ms until it is due (private fields of StreamDataProcessor and java.util.Timer). */
    private fun idleTimerTask(): Pair<Long, TimerTask> {
        fun Any.field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }.get(this)
        val timer = stream.field(StreamDataProcessor::class.java, "heartbeatTimer") as Timer
        val queue = timer.field(Timer::class.java, "queue")
        val task = (queue.field(queue.javaClass, "queue") as Array<*>)[1] as TimerTask
        timer.cancel()
        return (task.field(TimerTask::class.java, "nextExecutionTime") as Long) - System.currentTimeMillis() to task
    }
}
