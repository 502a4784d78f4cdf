/*
 * Builds and runs a fixed-height tab bar. createChildren subscribes to tab data, and each response
 * reaches loadTabs. loadTabs looks up the topic's stem, creates one TabBarItem per visible child
 * through tabFactories, then highlights the tab that matches selectedOption. Tabs report taps
 * through the listener interfaces: the bar moves the highlight, increments a counter and posts
 * selectOption to every delegate. The hold and refresh callbacks instead send onOptionChanged and
 * set suppressNavigation, so the next selection callback skips that dispatch and clears the flag.
 */
package com.calbeza.tabbarmodule

import android.content.Context
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.delegate.DelegateList
import com.calbeza.gen6.delegate.Delegates
import com.calbeza.gen6.navigation.NavigationContent
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.horizontalLayout
import com.calbeza.gen6.util.CounterKey
import com.calbeza.gen6.util.CounterLogger
import com.calbeza.sportsbook.App
import app.theme.ThemeColors
import kotlin.reflect.KClass
import kotlin.reflect.full.primaryConstructor
import java.lang.ref.WeakReference

class TabBar(context: Context) : LayoutContainer(context), Delegates<TabBarDelegate>,
    HomeTabListener, SportsTabCallbacks, InPlayTabListener, MyBetsTabCallbacks,
    SearchTabCallbacks {
    /**
     * The getter always returns 57, and any assigned value is discarded.
     */
    override var height: Float
        get() = 57f
        set(value) {}

    private val backgroundColour: ArgbColor
        get() = if (App.isDarkMode) ThemeColors.navy else ThemeColors.ash
    private val delegateList = DelegateList<TabBarDelegate>()
    override val delegates: ArrayList<TabBarDelegate>
        get() = delegateList.delegates

    /**
     * This is a one-shot request: once a matching tab is found, syncSelectedTab sets it back to
     * null, so later loads leave the current highlight alone. Setting null or the same value only
     * stores it.
     */
    var selectedOption: NavigationContent? = NavigationContent.HOME
        set(value) {
            if (field == value) return
            field = value
            value?.let { syncSelectedTab() }
        }

    /**
     * Holds the tab currently shown as highlighted, kept so it can be deselected when another
     * takes over.
     */
    private var selectedItem: TabBarItem<TabBar>? = null
    /**
     * Set by the hold and refresh callbacks, and read and cleared by the next selection callback.
     */
    private var suppressNavigation = false

    private val tabFactories = mapOf<String, KClass<out TabBarItem<TabBar>>>(
        "1" to HomeTab::class,
        "2" to SportsTab::class,
        "3" to InPlayTab::class,
        "4" to MyBetsTab::class,
        "5" to SearchTab::class
    )

    private fun loadTabs(topic: String) {
        // Tabs are built only while the bar is attached and still empty, so a repeated response
        // does not duplicate them.
        if (parent != null && children.size <= 0) {
            var stem = DataRegistry.stemStore.getStem(topic)
            if (stem == null) {
                return ErrorReporter.trace("Unable to get stem from tree lookup for the tab bar on topic $topic")
            }

            // Every visible child gets an equal share, including one whose code has no mapping:
            // four children give 0.25 each.
            var percentWidth = (1f / stem.visibleChildren.size)
            for (child in stem.visibleChildren) {
                // An unknown code gives null, so no tab is created for that child and only a trace
                // is logged.
                val factory = tabFactories[child.data.getString(HashedValue.SY)]?.primaryConstructor?.call(context)
                    ?.apply {
                        delegate = WeakReference(this@TabBar)
                        this.stem = child
                        this.percentWidth = percentWidth

                        this@TabBar.appendChild(this)
                        // Re-highlights the tab whose imageName matches the previously selected
                        // item; with no selected item the comparison is false.
                        if (selectedItem?.imageName == imageName) {
                            setSelectedItem(this)
                            select()
                        }
                    }

                if (factory == null) ErrorReporter.trace("SY code sent from tab bar API (${child.data.getString(HashedValue.SY)}) doesn't map in tabBarLookup")
            }

            // Applies any selectedOption that was waiting for the tabs to exist.
            syncSelectedTab()
        }
    }

    override fun createChildren() {
        App.addObserver(this) { app ->
            this.width = app.usableWidth
            // The left margin is the app's left inset when it is positive, otherwise 6: an inset
            // of 24 gives 24, and an inset of 0 gives 6.
            this.layout = horizontalLayout(horizontalMargin = 6f.let { if (app.leftInset > 0) app.leftInset else it })
        }
        requestTabData()
    }

    fun requestTabData() {
        DataRegistry.dispatcher.subscribe("#TB#", endpoint = "/apptabbarapi/getdata?a=1&") { loadTabs(it) }
    }

    private fun setSelectedItem(value: TabBarItem<TabBar>?) {
        // For the same item this returns early, so the item is not deselected and then reselected.
        if (selectedItem == value) return

        selectedItem?.deselect()
        selectedItem = value
        selectedItem?.select()
    }

    private fun dispatchSelectedOption() {
        // Nothing is sent when no tab is highlighted or its tabType is null; each delegate call is
        // wrapped in post, with animated false.
        selectedItem?.tabType?.let { option ->
            delegates.forEach { delegate ->
                post { delegate.selectOption(option, false) }
            }
        }
    }

    private fun syncSelectedTab() {
        for (child in children) {
            // Matches on tabType, and the first match wins.
            if (child is TabBarItem<*> && child.tabType == selectedOption) {
                setSelectedItem(child as TabBarItem<TabBar>)
                selectedOption = null
                break
            }
        }
    }

    override fun removeDelegate(delegate: TabBarDelegate) {
        delegateList.removeDelegate(delegate)
    }

    /**
     * Every selection callback follows this order: highlight, count, dispatch unless suppressed,
     * then clear the flag.
     */
    override fun onHomeTabChanged(selectedItem: HomeTab) {
        setSelectedItem(selectedItem)
        CounterLogger.increment(CounterKey.HomeVisited)
        if (!suppressNavigation) {
            dispatchSelectedOption()
        }
        suppressNavigation = false
    }

    override fun onInPlayTabChanged(selectedItem: InPlayTab) {
        setSelectedItem(selectedItem)
        CounterLogger.increment(CounterKey.InPlayVisited)
        if (!suppressNavigation) {
            dispatchSelectedOption()
        }
        suppressNavigation = false
    }

    /**
     * This hold path notifies delegates at once without moving the highlight, and arms
     * suppressNavigation for the next selection callback.
     */
    override fun onInPlayTabRefresh() {
        suppressNavigation = true
        delegates.forEach { delegate ->
            delegate.onOptionChanged(NavigationContent.INPLAY)
        }
        CounterLogger.increment(CounterKey.InPlayHold)
    }

    override fun onMyBetsSelected(selectedItem: MyBetsTab) {
        setSelectedItem(selectedItem)
        CounterLogger.increment(CounterKey.MyBetsVisited)
        if (!suppressNavigation) {
            dispatchSelectedOption()
        }
        suppressNavigation = false
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, backgroundColour)
    }

    override fun onSearchSelected(selectedItem: SearchTab) {
        setSelectedItem(selectedItem)
        CounterLogger.increment(CounterKey.SearchVisited)
        if (!suppressNavigation) {
            dispatchSelectedOption()
        }
        suppressNavigation = false
    }

    override fun resetSearch() {
        suppressNavigation = true
        delegates.forEach { delegate ->
            delegate.onOptionChanged(NavigationContent.SEARCH)
        }
        CounterLogger.increment(CounterKey.SearchHold)
    }

    override fun onSportsSelected(selectedItem: SportsTab) {
        setSelectedItem(selectedItem)
        CounterLogger.increment(CounterKey.SportsVisited)
        if (!suppressNavigation) {
            dispatchSelectedOption()
        }
        suppressNavigation = false
    }

    override fun resetSports() {
        suppressNavigation = true

        for (delegate in delegates) {
            delegate.onOptionChanged(NavigationContent.SPORTS)
        }
        CounterLogger.increment(CounterKey.SportsHold)
    }

    override fun resetMyBets() {
        suppressNavigation = true
        delegates.forEach { delegate ->
            delegate.onOptionChanged(NavigationContent.MYBETS)
        }
        CounterLogger.increment(com.calbeza.gen6.util.CounterKey.MyBetsHold)
    }

    override fun addDelegate(delegate: TabBarDelegate) {
        delegateList.addDelegate(delegate)
    }
}
