package com.calbeza.gen6.data

import android.app.Application
import com.calbeza.gen6.config.FeatureConfig
import com.calbeza.gen6.net.awaitOnMain
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PullTopicTest {

    private val server = StandInServer(StandInServer.defaultDataDir()).start()

    @After
    fun stop() = server.stop()

    @Test
    fun pullTopicIsBuiltIntoStemsAndAMissingOneStillAnswersItsListener() {
        DataRegistry.config = FeatureConfig(null, URL(server.httpUrl()), "/SportsBook.API/Web", arrayListOf(), arrayListOf())
        val topics = PageTopicManager(StreamDataProcessor(), PullDataProcessor())

        var ready: String? = null
        topics.subscribe("#AS#B1#") { ready = it }
        assertEquals("#AS#B1#", awaitOnMain { ready })
        assertEquals("AM2011", DataRegistry.stemStore.getStem("AP2012")?.parent?.data?.getString(HashedValue.Id))
        assertEquals("#AS#B1#", server.await({ it.path == "/SportsBook.API/Web" }, 1000)?.query?.get("pd"))

        var failed: String? = null
        topics.subscribe("#XX#B0#") { failed = it }
        assertEquals("#XX#B0#", awaitOnMain { failed })
        assertNull(DataRegistry.stemStore.getStem("#XX#B0#"))
    }

    @Test
    fun customUrlOfAPageIsFetchedAndHandedToItsStore() {
        DataRegistry.config = FeatureConfig(null, URL(server.httpUrl()), "", arrayListOf(), arrayListOf())
        var got: SubscriptionData? = null
        val store = object : PageDataStore {
            override var pageData = "#AC#B1#C1#"
            override fun addListener(subData: SubscriptionData?) { got = subData }
        }
        CustomUrlRegistry.register(store)
        CustomUrlRegistry.fetchCustomUrls()

        assertEquals(SubscriptionData("#AC#B1#", "/help/football", SubscribeFlags.SUPPRESS_SERVER_MESSAGE), awaitOnMain { got })
        CustomUrlRegistry.unregister(store)
    }
}
