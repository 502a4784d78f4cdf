package com.calbeza.gen6.util

import android.app.Application
import android.os.Looper
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.net.MessageType
import com.calbeza.gen6.net.awaitOnMain
import com.calbeza.gen6.net.TransportMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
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
        val server = startStandIn()
        logIn(server)
        val service = BalanceService()
        var balance: String? = null
        service.addDelegate(object : BalanceDelegate { override fun onBalanceChanged(data: BalanceData) { balance = data.balance } })

        service.onUpdate(Stem(), AttributeSet().apply { this[HashedValue.pushBalanceKey()] = "1" })
        DataRegistry.requestHandler.reconnect()

        assertEquals("125.50", awaitOnMain { balance })
        assertEquals("getBalance\u0001$SESSION\u0002SPTBK", server.await({ it.kind == "publish" && it.path == "command" }, 1_000)!!.body)
        logOut()
        server.stop()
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
