package com.calbeza.gen6.util

import android.app.Application
import android.os.Looper
import com.calbeza.gen6.cookies.CookieRepository
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.net.ConnectionDetails
import com.calbeza.gen6.net.MessageType
import com.calbeza.gen6.net.TransportMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import kotlin.concurrent.thread
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ClockAndBalanceTest {

    @Test
    fun serverClockParsesAndTicks() {
        DataRegistry.validator.endFrame()
        DataRegistry.user.timeOffsetMinutes = 60
        val clock = ServerClock()
        var ticks = 0
        clock.addDelegate(object : LanguageSelectionListener {
            override fun onSelectionCancelled() { ticks++ }
            override fun onLanguageSelected(language: String) {}
        })

        clock.setServerTime("20240105123000")
        assertEquals(Instant.parse("2024-01-05T12:30:00Z"), clock.serverTime!!.toInstant())
        assertEquals(Instant.parse("2024-01-05T13:30:00Z"), clock.cutoffTime!!.toInstant())

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3_100))
        assertEquals(4, ticks)
        assertFalse(clock.serverTime!!.toInstant().isBefore(Instant.parse("2024-01-05T12:30:00Z")))
        DataRegistry.user.timeOffsetMinutes = 0
    }

    @Test
    fun serverTimeIsLondonTimeAndExtraDigitsAreDropped() {
        // British summer time: 12:30 in London is 11:30 UTC; the seconds fraction after 14 digits is ignored.
        assertEquals(Instant.parse("2024-07-05T11:30:00Z"), ServerClock.parseTime("20240705123000123").time.toInstant())
    }

    @Test
    fun balanceIsAskedOnThePushCommandTopicAndTheReplyReachesDelegates() {
        val backend = TestBackend()
        val push = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        DataRegistry.config.privateConnectionDetails = arrayListOf(ConnectionDetails("127.0.0.1", push.localPort, 4, "", "uid1"))
        CookieRepository.instance.init(RuntimeEnvironment.getApplication())
        CookieRepository.instance.activeDomain = URL(backend.url)
        CookieRepository.instance.setSessionId("s1")
        DataRegistry.user.isLoggedIn = true
        var command: String? = null
        // Minimal push server (framing as TcpSocketTransport describes it) until the stand-in in stubs/ has one.
        thread {
            push.accept().use { socket ->
                val input = DataInputStream(socket.getInputStream())
                val out = DataOutputStream(socket.getOutputStream())
                while (input.readByte() != 3.toByte()) {}
                out.write(byteArrayOf(32) + "c1".toByteArray() + 3)
                while (command == null) {
                    val body = ByteArray(input.readInt()).also { input.readFully(it) }
                    if (body[0] == 2.toByte()) command = String(body, 2, body.size - 2)
                }
                val reply = "S_s1_BAL\u0001B$5$5$0$0$0$0$5$0$0".toByteArray()
                out.writeInt(reply.size + 2); out.write(byteArrayOf(21, 0) + reply); out.flush()
                Thread.sleep(2_000)
            }
        }
        val service = BalanceService()
        var balance: String? = null
        service.addDelegate(object : BalanceDelegate { override fun onBalanceChanged(data: BalanceData) { balance = data.balance } })

        service.onUpdate(Stem(), AttributeSet().apply { this[HashedValue.pushBalanceKey()] = "1" })
        DataRegistry.requestHandler.reconnect()

        idleUntil(8_000) { balance != null }
        assertEquals("command\u0001getBalance\u0001s1\u0002SPTBK", command)
        assertEquals("5.00", balance)
        DataRegistry.user.isLoggedIn = false
        push.close(); backend.stop()
    }

    @Test
    fun pushedBalanceReachesDelegatesAndAPoisonedOneTurnsPushOff() {
        DataRegistry.user.isLoggedIn = true
        val service = BalanceService()
        var balance: String? = null
        service.addDelegate(object : BalanceDelegate { override fun onBalanceChanged(data: BalanceData) { balance = data.balance } })
        service.onUpdate(Stem(), AttributeSet().apply { this[HashedValue.pushBalanceKey()] = "1" })
        assertTrue(service.isPushActive)

        fun push(text: String) = service.onRawMessage(TransportMessage(MessageType.values().first(), "S_1_BAL", text.toByteArray()))
        push("B$7$7$0$0$0$0$7$0$0")
        assertEquals("7.00", balance)

        push("B$")
        assertFalse(service.isPushActive)
        assertEquals("7.00", balance)
        DataRegistry.user.isLoggedIn = false
    }
}
