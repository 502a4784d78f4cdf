package com.calbeza.lateralswitcher

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.startupmodule.Startup
import com.calbeza.startupmodule.pageGoesTo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.PushServer

@RunWith(RobolectricTestRunner::class)
class InPlaySwitcherTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    @Test
    fun inPlayCardShowsTheFixtureWithItsSportsScoreboardAndItsScoreUpdates() {
        // The in-play page subscribes its fixture's push topic, then opens its card (topic BB101: an in-play switcher;
        // the card's parameters are parsed as one '|'-ended record with an id, hence "ID=C1;|").
        val home = start.homePageSubscribing("BB101")
        assertNotNull(start.await(30_000) { DataRegistry.stemStore.getStem("RPB101") })
        home.pageGoesTo(start.server.httpUrl() + "#/IP/B1/+OC;IT=BB101;ID=C1;|")

        // The switcher shows the fixture from the in-play overview with the scoreboard of its sport (1: soccer).
        val board = start.await { start.find<InPlayLateralSwitcher>()?.scoreBoard as? LateralSwitcher3 }!!
        assertEquals("Eastbury v Westford", (start.find<InPlayLateralSwitcher>()!!.activeItemInstance as SwitcherItemView).text)
        val labels = { start.views(board).filterIsInstance<com.calbeza.gen6.ui.LabelView>().map { it.text }.filter { it.isNotEmpty() } }
        assertEquals(listOf("Eastbury", "Westford", "2", "1"), start.await { labels().takeIf { it.size == 4 } })
        val names = start.views(board).filterIsInstance<FixtureNamesView>().single()
        assertTrue(names in names.stem!!.delegates)

        // A goal pushed on the overview topic reaches the scoreboard.
        start.server.push().update("OVInPlay_1_8", "OV101C1A_1_8", PushServer.changes("SC", "3-1"))
        assertEquals(listOf("Eastbury", "Westford", "3", "1"), start.await { labels().takeIf { "3" in it } })
    }
}
