/*
 * Builds the logged-in members menu: a header, a tab menu, a content spacer and a quick deposit
 * panel, with all but the header stacked in one vertical wrapper. Closing, opening an item,
 * navigating while attached and opening the members page all call onSecondaryAction on
 * MenuStateHolder.state and stop listening to the user, so refreshMembersData must run again to
 * re-register. Menu data arrives through a stem keyed by MenuTopic.TOPIC. The stem is either
 * already in the store or delivered by a dispatcher subscription whose callback shows the menu.
 * Stem changes swap in a new header, and each layout reset re-sizes the children to the screen
 * width.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.applicationpreferences.BalancePreferences
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.data.User
import com.calbeza.gen6.data.UserChangeListener
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.navigation.NavigationListener
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.PopupComponent
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.quickdepositmodule.QuickDepositDelegate
import com.calbeza.quickdepositmodule.QuickDepositModule
import com.calbeza.sportsbook.App
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Hosts the tab menu and quick deposit inside one wrapper. Closing, opening an item, navigating
 * and opening the members page all fire onSecondaryAction and unregister from the user's delegates.
 */
class MembersMenuModule(context: Context) : LayoutContainer(context),
    PopupComponent, QuickDepositDelegate, MenuItemListener2, NavigationListener, UserChangeListener, StemAware, StemListener {

    private val content = ValidatedLayout(context)
    /**
     * Built on first access, which happens in createChildren, so the panel exists only once
     * children are created.
     */
    private val quickDeposit by lazy { QuickDepositModule(context, this) }
    private val scrollView = TabMenuView(context, this)
    private val wrapper = LayoutContainer(context)

    var header: LayoutContainer? = null
        set(value) {
            // The scroll view keeps its own reference, and each header layout triggers a new
            // scroll view layout so the two stay in step.
            scrollView.header = value
            value?.postLayout = {
                scrollView.scheduleLayout()
            }
            field = value
        }

    var delegate: MembersMenuCallback? = null
        set(value) {
            field = value
            // The close and navigation paths call through MenuStateHolder.state rather than this
            // field, so setting the delegate also updates that holder.
            MenuStateHolder.state = value
        }

    override var stem: Stem? = null
        set(value) {
            // Moves this module's registration from the old stem to the new one, so only the
            // current stem notifies it.
            field?.removeDelegate(this)
            value?.addDelegate(this)
            field = value
        }

    override fun createChildren() {
        // Neither registration below is undone in onDetachedFromWindow; the user one is removed
        // only by the close and navigation paths.
        Navigator.addListener(this)
        layout = verticalLayout()
        DataRegistry.user.addDelegate(this)

        //wrapper holds the menu tabs& content
        wrapper.layout = verticalLayout()
        wrapper.percentWidth = WidthFraction.Full.value
        appendChild(wrapper)

        scrollView.percentWidth = WidthFraction.Full.value
        scrollView.delegate = this

        content.percentWidth = 1f
        wrapper.appendChild(content)

        quickDeposit.delegate = this
        // The panel is kept out of the vertical layout, so the content spacer takes its height
        // after each panel layout and reserves that space in the wrapper.
        quickDeposit.includeInLayout = false
        quickDeposit.postLayout = {
            content.height = quickDeposit.height
        }

        wrapper.appendChild(scrollView)
        wrapper.appendChild(quickDeposit)
    }

    override fun onDetachedFromWindow() {
        // Removes the observer that onLayoutReset registers.
        App.removeObserver(this)
        super.onDetachedFromWindow()
    }

    /**
     * Always false, whatever the user's state.
     */
    override fun isDepositAvailable(): Boolean = false

    override fun onCloseRequested() {
        // Same steps as onItemOpened, onNavigated and openMembersPage.
        MenuStateHolder.state?.onSecondaryAction()
        DataRegistry.user.removeDelegate(this)
    }

    override fun onItemOpened() {
        MenuStateHolder.state?.onSecondaryAction()
        DataRegistry.user.removeDelegate(this)
    }

    fun openMembersPage() {
        MenuStateHolder.state?.onSecondaryAction()
        DataRegistry.user.removeDelegate(this)
        // Opens the members redirect page after a short delay
        after(0.3f) {
            val navigator = Navigator.instance
            // Case-sensitive replacement of every "www" in the scheme-qualified host with
            // "members"; a host without "www" is left unchanged.
            val domain = DataRegistry.config.domain.toHostWithScheme().replace("www", "members", false)
            navigator.navigateTo("$domain/redirectionapi/router?pageid=7&prdid=1&platformid=${DataRegistry.user.platformId}")
        }
    }

    override fun onItemClosed() {
        // Reloads the panel's preferences each time a menu item closes.
        quickDeposit.refreshPreferences()
    }

    override fun onDepositShown() {
        // Stops the spacer from tracking the panel's height until onSlideInFinished sets the
        // callback again.
        quickDeposit.postLayout = null
    }

    fun reloadQuickDeposit() {
        quickDeposit.animateIn()
    }

    override fun onNavigated(pageData: String, flags: Int?) {
        // Navigation events that arrive after the module is detached are ignored.
        if (!isAttachedToWindow) return
        MenuStateHolder.state?.onSecondaryAction()
        DataRegistry.user.removeDelegate(this)
    }

    override fun onSlideInFinished() {
        quickDeposit.postLayout = {
            content.height = quickDeposit.height
        }
    }

    override fun onStemChanged(stem: Stem) {
        // The new header takes this module's current size and the changed stem.
        val newHeader = MembersMenuHeader(this.context).apply {
            this.stem = stem
            width = this@MembersMenuModule.width
            height = this@MembersMenuModule.height
        }
        // The previous stem's header leaves, and stops hearing its stem, before the new one comes in.
        (scrollView.header as? MembersMenuHeader)?.apply { this.stem = null; detach() }
        // Index 0 puts the header above the wrapper in this vertical container.
        insertChild(newHeader, 0)
        scrollView.header = newHeader
    }

    override fun onLayoutReset() {
        App.addObserver(this) {
            // The popup root is offset only while this module has a parent; otherwise it is reset
            // to 0.
            PopupManager.setRootY(if (this.parent != null) PopupManager.offsetY else 0f)
            scrollView.width = it.screenWidth
            quickDeposit.width = it.screenWidth
            // The inner scroll frames are updated before the scroll view and the quick deposit
            // panel.
            scrollView.verticalScroll.updateFrame()
            scrollView.scrollContainer.updateFrame()
            scrollView.updateFrame()
            quickDeposit.updateFrame()
        }
    }

    private fun subscriptionComplete(p: String) {
        // Resets any vertical offset of the wrapper before the menu for the topic is shown.
        wrapper.y = 0f
        scrollView.showMenu(p)
        scrollView.scheduleLayout()
    }

    override fun onActiveChanged(user: User, active: Boolean) {
        // Checks the registry's login state rather than the active flag, so the stem is deleted
        // only once the user is logged out.
        if (!DataRegistry.user.isLoggedIn) {
            stem?.delete()
        }
    }

    fun refreshMembersData() {
        // Re-registers with the user, because every close or navigation path removed this module.
        DataRegistry.user.addDelegate(this)
        // If the topic's stem is already stored, the menu is shown at once and no preferences are
        // loaded.
        if (DataRegistry.stemStore.getStem(MenuTopic.TOPIC.value) != null) {
            subscriptionComplete(MenuTopic.TOPIC.value)
        } else {
            DataRegistry.dispatcher.subscribe(MenuTopic.TOPIC.value, null, "/appmembersmenuapi/getandroidloggedindata", ::subscriptionComplete)
            // Cached preferences first, then the stored JSON, else a fresh default
            val key = BalancePreferences::class.qualifiedName
            val preferences: BalancePreferences
            // qualifiedName is null only for local or anonymous classes; a default made here is
            // not cached.
            if (key == null) {
                preferences = BalancePreferences::class.java.newInstance()
            } else {
                val cached = UserPreferences.additionalPreferencesMap[key]
                if (cached != null) {
                    preferences = cached as BalancePreferences
                } else {
                    val json = UserPreferences.userPrefs?.getString(key, null)
                    preferences = if (json != null) {
                        try {
                            // A stored value that cannot be parsed falls back to a default
                            // instance.
                            Gson().fromJson<BalancePreferences>(json, object : TypeToken<BalancePreferences>() {}.type)
                        } catch (e: Exception) {
                            BalancePreferences::class.java.newInstance()
                        }
                    } else {
                        BalancePreferences::class.java.newInstance()
                    }
                    // Both a parsed value and a default are cached, so later calls skip the stored
                    // JSON.
                    UserPreferences.additionalPreferencesMap[key] = preferences
                }
            }
            // Applies the preference's own enabled flag to the current user's key.
            if (preferences.isEnabledForCurrentUser)
                preferences.enableForUser(DataRegistry.user.userKey)
            else
                preferences.disableForUser(DataRegistry.user.userKey)
        }
    }
}
