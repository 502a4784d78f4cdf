package com.calbeza.gen6.data

import android.app.Application
import com.calbeza.gen6.config.FeatureConfig
import com.calbeza.gen6.net.CloseReason
import com.calbeza.gen6.net.ConnectionDetails
import com.calbeza.gen6.net.TransportMessage
import com.calbeza.gen6.net.awaitOnMain
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SessionTopicTest {

    private val server = StandInServer(StandInServer.defaultDataDir()).start()
    private val stream = PrivateStreamDataProcessor()

    @After
    fun stop() {
        stream.close(CloseReason.SEND_CLOSE)
        server.stop()
    }

    @Test
    fun balanceCommandIsAnsweredOnTheSessionBalanceTopicAndMessagesReachDelegates() {
        val domain = URL(server.httpUrl())
        DataRegistry.config = FeatureConfig(null, domain, "/SportsBook.API/Web", arrayListOf(),
            arrayListOf(ConnectionDetails(domain.host, server.pushPort(), 4, "", "test-device")))
        val session = SessionUdpProcessor(stream, PullDataProcessor())
        var balance: TransportMessage? = null
        var note: TransportMessage? = null
        session.addDelegate(object : DataDelegate {
            override fun onRawMessage(message: TransportMessage) { balance = message }
            override fun onPushMessage(message: TransportMessage) { note = message }
        })

        session.reconnect()
        session.sendMessage("command", "getBalance\u0001st-7c1e5a0b\u0002SPTBK")

        val message = awaitOnMain { balance }!!
        assertEquals("S_st-7c1e5a0b_BAL", message.topic)
        assertEquals("EUR$125.50$120.00$0$5.50$0$0$120.00$2$0", String(message.payload, Charsets.UTF_8))

        // The customer's messages come on the session's _MSG topic.
        session.sendMessage("command", "getMessage\u0001st-7c1e5a0b\u0002SPTBK\u0002u-42")
        val pushed = awaitOnMain { note }!!
        assertEquals("S_st-7c1e5a0b_MSG" to "M\u00017001", pushed.topic to String(pushed.payload, Charsets.UTF_8).take(6))
    }
}
