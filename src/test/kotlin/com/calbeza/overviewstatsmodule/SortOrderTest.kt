package com.calbeza.overviewstatsmodule

import android.app.Application
import android.webkit.WebView
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.AndroidMessageHandlers
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.startupmodule.Startup
import com.calbeza.startupmodule.mainScreen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.lang.ref.WeakReference
import kotlin.reflect.full.primaryConstructor

@RunWith(RobolectricTestRunner::class)
class SortOrderTest {

    @Test
    fun sortOrderFromThePageSetsTheStatThatFollowsTheFixture() {
        val start = Startup().also { it.mainScreen() }
        // The home page's script posts the sort order the user chose.
        (shadowOf(start.find<WebView>()).getJavascriptInterface("androidMessageHandlers") as AndroidMessageHandlers).postMessage(
            NativeEvent.SortOrderChanged.eventName,
            """[{"classification":1,"orderType":"special","orderName":"Goals","order":"TotalGoals","ascending":false}]"""
        )
        val message = start.await { SortOrderRegistry.sortOrderMessages[1] }!!
        assertEquals(StatType.SPECIAL, message.sortOrderType)
        // A fixture reads its stat the way the sorted switchers build it.
        val fixture = Fixture(WeakReference(FixtureList()), Stem().apply { data[HashedValue.updateKey] = "2-1" })
        fixture.observer = OverviewStatRegistry.byName[message.order!!]!!.primaryConstructor!!.call()
        fixture.observer?.setSortOrder(message.sortOrderType, message.order)
        assertEquals(3.0, fixture.sortValue!!, 0.0)
        // A score update on the fixture's stem reaches the stat.
        fixture.stem.updateData(AttributeSet().apply { this[HashedValue.updateKey] = "3-1" })
        assertEquals(4.0, fixture.sortValue!!, 0.0)
        start.server.stop()
    }
}

/** A participant stat follows a fixture whose market line key has no A_ marker: the prefix is empty. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ParticipantStatTest {

    @Test
    fun fixtureWithoutTheMarketMarkerTakesTheStat() {
        val fixture = Fixture(WeakReference(FixtureList()), Stem().apply { data[HashedValue.keyWL()] = "1234" })
        fixture.observer = ParticipantStat()
        assertEquals(fixture, fixture.observer!!.statRef!!.get())
    }
}
