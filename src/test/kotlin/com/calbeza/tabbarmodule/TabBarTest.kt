package com.calbeza.tabbarmodule

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.MotionEvent
import com.calbeza.gen6.config.FeatureConfig
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.PageTopicManager
import com.calbeza.gen6.data.PullDataProcessor
import com.calbeza.gen6.data.StreamDataProcessor
import com.calbeza.gen6.navigation.NavigationContent
import com.calbeza.gen6.net.awaitOnMain
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.TapEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.StandInServer
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TabBarTest {

    private val server = StandInServer(StandInServer.defaultDataDir()).start()

    @After
    fun stop() = server.stop()

    @Test
    fun tabsComeFromTheTabBarTopicAndATapSwitchesToThatTab() {
        DataRegistry.config = FeatureConfig(null, URL(server.httpUrl()), "/SportsBook.API/Web", arrayListOf(), arrayListOf())
        DataRegistry.dispatcher = PageTopicManager(StreamDataProcessor(), PullDataProcessor())
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = LayoutContainer(activity)
        activity.setContentView(root)
        val chosen = ArrayList<NavigationContent>()
        val changed = ArrayList<NavigationContent>()
        val tabBar = TabBar(activity)
        tabBar.addDelegate(object : TabBarDelegate {
            override fun selectOption(option: NavigationContent, animated: Boolean) { chosen.add(option) }
            override fun onOptionChanged(option: NavigationContent) { changed.add(option) }
        })
        root.appendChild(tabBar)

        val tabs = awaitOnMain { tabBar.children.takeIf { it.size == 5 } }
        assertEquals(listOf(HomeTab::class, SportsTab::class, InPlayTab::class, MyBetsTab::class, SearchTab::class),
            tabs!!.map { it::class })

        val sports = tabs[1] as SportsTab
        sports.tapHandler!!.invoke(TapEvent(Point2(0f, 0f), MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0)))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(NavigationContent.SPORTS), chosen)

        // Holding the search tab resets the search in place; lifting the finger then selects nothing more.
        val search = tabs[4] as SearchTab
        search.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        search.dispatchTouchEvent(MotionEvent.obtain(0, 600, MotionEvent.ACTION_UP, 0f, 0f, 0))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(NavigationContent.SEARCH), changed)
        assertEquals(listOf(NavigationContent.SPORTS), chosen)

        // The same hold on the sports tab.
        sports.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        sports.dispatchTouchEvent(MotionEvent.obtain(0, 600, MotionEvent.ACTION_UP, 0f, 0f, 0))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(NavigationContent.SEARCH, NavigationContent.SPORTS), changed)
        assertEquals(listOf(NavigationContent.SPORTS), chosen)
    }
}
