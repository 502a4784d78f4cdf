package com.calbeza.membersmenumodule

import android.app.Application
import com.calbeza.gen6.data.DataRegistry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.TimeZone

/** The rules the offer texts rest on: server times in "[T…]" tokens and the "\u0001" highlight markers. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OffersTextTest {
    private val zone = TimeZone.getDefault()

    @After fun tearDown() {
        TimeZone.setDefault(zone)
        DataRegistry.user.timeOffsetMinutes = 0
    }

    @Test
    fun timeTokensAreShownShiftedByTheServerOffsetInMinutes() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        DataRegistry.user.timeOffsetMinutes = 30
        val view = OffersTextView3(RuntimeEnvironment.getApplication())
        // 15 Jan 2026 12:00 UTC (London winter time)
        view.offersText = "Ends [T1768478400000]"
        assertEquals("Ends 15 Jan 12:30", view.text)
    }

    @Test
    fun highlightMarkersAreStrippedFromTheText() {
        val view = StyledOffersTextView(RuntimeEnvironment.getApplication())
        assertEquals("Refer 3 friends now", view.transformBy!!("Refer \u00013 friends\u0001 now"))
    }
}
