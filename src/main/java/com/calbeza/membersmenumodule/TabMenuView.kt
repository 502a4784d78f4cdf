/*
 * Stacks a tab bar, a vertically scrolling content area and a footer, and swaps the scrolling
 * content when a tab is selected. The content for a tab is picked by the item's SY code. Tab views
 * are built by reflection through ModuleRegistry on first selection and cached by SY code in
 * tabViews. Later selections reuse the cached view with a fade-in. User deactivation empties the
 * cache and detaches all content, and balance-status changes toggle whether the footer takes part
 * in layout.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.applicationpreferences.BalancePreferences
import com.calbeza.applicationpreferences.StatusListener
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.data.User
import com.calbeza.gen6.data.UserChangeListener
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.QuartEasings
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ScrollContainer
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemContainer
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.ValidatedScrollView
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.ui.afterLayout
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.data.HashedValue
import com.calbeza.sportsbook.App
import kotlin.reflect.full.primaryConstructor

class TabMenuView(context: Context, var delegate: MenuItemListener2): LayoutContainer(context), TabSelectionListener, ActionHandler, UserChangeListener, StatusListener, StemListener {

    var scrollContainer  = LayoutContainer(context)
    var verticalScroll = ScrollContainer(context)
    private val tabBar = ValidatedScrollView(context)
    var content: StemContainer? = null
    private val footer = ValidatedLayout(context)
    var header: ValidatedLayout? = null
    private var tabViews: MutableMap<String, StemContainer> = mutableMapOf()
    private var currentMenu: MembersMenuTabBar? = null

    override fun createChildren() {
        DataRegistry.user.addDelegate(this)
        BalancePreferences.addDelegate(this)
        // The layout callback registers an App observer that sets verticalScroll's height to the
        // app height minus the tab bar, this view's y, the popup offset and any header. For
        // example, 800 − 50 − 100 − 0 with no header gives 650.
        layout = afterLayout(verticalLayout()) { App.addObserver(this@TabMenuView) {
            verticalScroll.height =  it.heightDp - tabBar.height - this@TabMenuView.y - PopupManager.offsetY - (header?.height ?: 0f)
            currentMenu?.superviewWidth = this@TabMenuView.width
            currentMenu?.markLayoutDirty()
        } }
        tabBar.percentWidth = WidthFraction.Full.value
        appendChild(tabBar)
        verticalScroll.percentWidth = WidthFraction.Full.value
        appendChild(verticalScroll)
        scrollContainer.layout =  verticalLayout()
        scrollContainer.percentWidth = WidthFraction.Full.value
        verticalScroll.appendChild(scrollContainer)
        footer.percentWidth = WidthFraction.Full.value
        appendChild(footer)
    }

    /**
     * The fixed heights are reapplied on every layout request, and the footer is reset to hidden
     * and excluded from layout each time.
     */
    override fun onLayoutRequested() {
        super.onLayoutRequested()
        tabBar.height = 50f
        footer.height = 77f
        footer.includeInLayout = false
        footer.visible = false
    }


    override fun onTabSelected(item: Stem) {
        // An item without an SY code changes nothing on screen; the problem is only traced.
        val sy = HashedValue.f(item.data) ?: return run {
            ErrorReporter.trace("No SY code for the TabMenu to render views from",
                item.data.toString())
            return
        }
            // The previous content is detached first, so a tab whose view cannot be built leaves
            // the content area empty.
            content?.detach()
            val tabView = tabViews[sy]
            if (tabView == null) {
                val tabClass = ModuleRegistry.registry[sy]
                // The registered class's primary constructor is called with only the context; a
                // missing registry entry or a missing primary constructor gives null.
                val tabView = tabClass?.primaryConstructor?.call(context)
                if (tabView == null) {
                    ErrorReporter.trace("Tab View not found for ${HashedValue.f(item.data) ?: "No style found in the SY code lookup"}")
                } else {
                    tabView.percentWidth = WidthFraction.Full.value
                    tabView.stem = item
                    // Only tabs that are OffersTopicView get this view as their delegate.
                    val offersTopicView = tabView as? OffersTopicView
                    offersTopicView?.delegate = this
                    // A freshly built tab appears at full opacity, while a cached tab starts at 0
                    // and is tweened to 1 over 0.2.
                    showContent(tabView, 1f)
                    tabViews[sy] = tabView
                }
            } else {
                showContent(tabView, 0f)
                tween(
                    { tabView.alpha = it }, { 0f }, { 1f },
                    0.2f, QuartEasings.quartInOut
                )
            }
    }

    private fun showContent(tabView: StemContainer, alpha: Float) {
        tabView.alpha = alpha
        content = tabView
        scrollContainer.appendChild(tabView)
        // Every tab switch resets the scroll to the top, so a new tab never opens at the old tab's
        // offset.
        verticalScroll.scrollTo(0,0)
        scrollContainer.notifyPather()
    }

    /**
     * When status is true, the footer leaves layout after a 0.2 delay; when false, it joins layout
     * immediately. Either way a layout is scheduled.
     */
    override fun onStatusChanged(status: Boolean) {
        if (status) {
            after(.2f) {
                footer.includeInLayout = false
                scheduleLayout()
            }
        } else {
            footer.includeInLayout = true
            scheduleLayout()
        }
    }

    fun subscribe() {
       DataRegistry.user.addDelegate(this)
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer): Unit = graphics.run { fillRect(rect, ThemeColors.pearl) }

    /**
     * On deactivation, every cached tab, the menu and the content release their stems. The cache
     * is then replaced, so later selections rebuild their views.
     */
    override fun onActiveChanged(user: User, active: Boolean) {
        if (!active) {
            for (viewOnTab in tabViews) {
                viewOnTab.value.onDetachStem()
            }
            tabViews =  mutableMapOf()
            currentMenu?.onDetachStem()
            content?.onDetachStem()
            content?.detach()
            content = null
        }
    }

    override fun onNameChanged(user: User, newValue: String) {
        Navigator.requestOffers()
    }

    override fun onPrimaryAction() { delegate.onItemClosed() }

    override fun onSecondaryAction() { delegate.onItemOpened() }

    fun showMenu(topic: String) {
        // Build a new currentMenu if there is no active stem
        if (currentMenu?.stem != null)  {
            return
        }
        // The header and the old menu are torn down before the new bar, bound to the topic's stem,
        // is inserted at index 0 and sized to this view's width.
        header?.detach()
        currentMenu?.menuHeaderShowing = false
        currentMenu?.detach()
        val newMenu = MembersMenuTabBar(context, this)
        newMenu.stem = DataRegistry.stemStore.getStem(topic)
        tabBar.insertChild(newMenu, 0)
        newMenu.superviewWidth = this@TabMenuView.width
        newMenu.markLayoutDirty()
        currentMenu = newMenu
    }

    /**
     * Stem changes are forwarded only if the delegate also implements StemListener; otherwise they
     * are dropped.
     */
    override fun onStemChanged(stem: Stem) {
        (delegate as? StemListener)?.onStemChanged(stem)
    }

}
