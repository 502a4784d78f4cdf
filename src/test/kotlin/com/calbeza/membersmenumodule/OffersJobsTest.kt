package com.calbeza.membersmenumodule

import android.app.Application
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.net.awaitOnMain
import com.calbeza.gen6.util.logIn
import com.calbeza.gen6.util.logOut
import com.calbeza.gen6.util.startStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.StandInServer

/** The members menu offers jobs through the app's offers manager (Navigator), against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OffersJobsTest {
    private lateinit var server: StandInServer

    @Before fun setUp() {
        server = startStandIn()
        logIn(server)
    }

    @After fun tearDown() {
        server.stop()
        logOut()
    }

    private fun offer(productId: String) = DataRegistry.stemStore.getStem(MenuTopic.OFFERSTOPIC.value)
        ?.visibleChildren?.firstOrNull { it.data[HashedValue.offerId] == productId }

    private fun loadOffers() {
        var loaded = false
        Navigator.requestOffers { loaded = true }
        awaitOnMain(15_000) { loaded.takeIf { it } }
    }

    @Test
    fun aRequestMadeWhileAnAnswerIsHandledIsAnsweredToo() {
        var answered = 0
        var nested = false
        Navigator.requestOffers { answered++; Navigator.requestOffers { nested = true } }
        assertTrue(awaitOnMain(15_000) { nested.takeIf { it } } == true)
        assertEquals(1, answered)
    }

    @Test
    fun offersAreListedAndAClaimedOfferTurnsActive() {
        loadOffers()
        assertEquals("2", awaitOnMain { offer("102")?.data?.get(HashedValue.status) })
        assertEquals("Acca boost", offer("102")?.data?.get(HashedValue.title))

        Navigator.claimOffer("102")
        assertEquals("1", awaitOnMain(15_000) { offer("102")?.data?.get(HashedValue.status)?.takeIf { it == "1" } })
        assertTrue(server.records().any { it.path == "/offersapi/claim/" && it.query["productid"] == "102" })
    }

    @Test
    fun aHiddenOfferLeavesTheList() {
        loadOffers()
        awaitOnMain { offer("101") }

        Navigator.hideOffer("101")
        assertEquals(true, awaitOnMain(15_000) { (offer("101") == null).takeIf { it } })
        assertEquals("102", offer("102")?.data?.get(HashedValue.offerId))
    }
}
