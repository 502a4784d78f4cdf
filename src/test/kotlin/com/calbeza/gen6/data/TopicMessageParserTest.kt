package com.calbeza.gen6.data

import android.app.Application
import com.calbeza.gen6.config.FeatureConfig
import com.calbeza.gen6.net.awaitOnMain
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TopicMessageParserTest {

    @Test
    fun newStateOfATopicInsertsUpdatesAndDeletesRecords() {
        DataRegistry.config = FeatureConfig(null, URL("http://localhost"), "", arrayListOf(), arrayListOf())
        val parser = TopicMessageParser("test")
        parser.parseSingle("F|EV;ID=E9;NA=Home v Away;|MA;ID=M9;NA=Result;|PA;ID=P91;FR=1/1;|PA;ID=P92;FR=2/1;|".toByteArray(), "T9")
        val market = DataRegistry.stemStore.getStem("M9")!!
        assertEquals(listOf("P91", "P92"), market.children.map { it.data.getString(HashedValue.Id) })

        // The market's new state: P91 changed, P92 gone, P93 new.
        val messages = parser.parse("F|MA;ID=M9;NA=Result;|PA;ID=P91;FR=5/1;|PA;ID=P93;FR=3/1;|".toByteArray(), "M9")
        assertEquals(listOf(DataMessageType.Delete to "P92", DataMessageType.Insert to "M9/P93", DataMessageType.Update to "P91"),
            messages.map { it.type to it.topic })

        messages.forEach { parser.dispatchMessage(it, it.topic, it.topic, true) {} }
        awaitOnMain { DataRegistry.stemStore.getStem("P93") }
        assertEquals(listOf("P91", "P93"), market.children.map { it.data.getString(HashedValue.Id) })
        assertEquals("5/1", DataRegistry.stemStore.getStem("P91")!!.data.getString(HashedValue.fractionKey))
        assertNull(DataRegistry.stemStore.getStem("P92"))
    }
}
