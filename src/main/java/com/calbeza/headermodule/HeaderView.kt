/*
 * Draws the app's top bar with offers, logo, deposit and user buttons, and swaps it between a full
 * layout and a compact layout with a balance and close button. It slides the members menu and
 * quick deposit panels in and out through PopupManager and tweens. Opening a panel shows the
 * compact bar. Closing one restores the full bar, and the background colour is tweened each time.
 * The view registers itself for user, balance and country-list updates, which recompute the offers
 * button. The bar also builds a menu header from stem data and inserts it at the top of whichever
 * panel was opened last.
 */
package com.calbeza.headermodule

import android.content.Context
import android.graphics.Typeface
import com.calbeza.applicationpreferences.MOSUserPreferences
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.data.User
import com.calbeza.gen6.data.UserChangeListener
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.PopupPriority
import com.calbeza.gen6.ui.QuadEasings
import com.calbeza.gen6.ui.QuartEasings
import com.calbeza.gen6.ui.TextFormat
import com.calbeza.gen6.ui.TweenAnimation
import com.calbeza.gen6.ui.Easings3
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.BitmapView
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.ui.paddedLayout
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.util.ModuleName
import com.calbeza.gen6.util.BalanceData
import com.calbeza.gen6.util.BalanceDelegate
import com.calbeza.gen6.util.JsonSerializable
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.gen6.config.UpdateDelegate
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.membersmenumodule.FlowLayouts
import com.calbeza.membersmenumodule.MembersMenuCallback
import com.calbeza.membersmenumodule.MembersMenuModule
import com.calbeza.membersmenumodule.MembersMenuHeader
import com.calbeza.membersmenumodule.MenuTopic
import com.calbeza.membersmenumodule.TapCompletionListener
import com.calbeza.quickdepositmodule.QuickDepositDelegate
import com.calbeza.quickdepositmodule.QuickDepositModule
import com.calbeza.sportsbook.App
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.reflect.KClass
import kotlin.reflect.full.createInstance
import kotlin.reflect.full.primaryConstructor
import app.theme.ThemeColors

/**
 * Registers itself with the user, its balance data and the config holder in createChildren, and
 * acts as delegate for both panels.
 */
class HeaderView(context: Context) : LayoutContainer(context), MembersMenuCallback, UserChangeListener, QuickDepositDelegate, TapCompletionListener, UpdateDelegate, BalanceDelegate {
    var background = ColorTransitionView(context)
    private val depositLabel = ContextualView(context)
    private val offersButton = HeaderButton2("offers", context)
    private val logoImage = BitmapView(context)
    private val userButton = LayoutContainer(context)
    private val balanceLabel = LabelView(context)
    private val closeButton = CloseIconView(context)

    /**
     * Built only on first use of the membersMenuModule getter. The close button handler and
     * onLayoutRequested both use that getter, so the first layout pass creates the menu.
     */
    private val membersMenuLazy = lazy { MembersMenuModule(context) }
    private val quickDepositLazy = lazy { QuickDepositModule(context, this) }

    /**
     * Kept so a new slide can cancel an unfinished one on the same panel. quickDepositAnimation
     * holds the colour tween started by animateBackgroundColor.
     */
    private var membersMenuAnimation: TweenAnimation? = null
    private var quickDepositAnimation: TweenAnimation? = null
    /**
     * True while the compact bar is shown. It picks the white logo files and keeps the offers
     * button hidden.
     */
    private var whiteLogo = false
    /**
     * Last header inserted by subscriptionComplete, detached before the next rebuild.
     */
    private var currentHeader: LayoutContainer? = null
    /**
     * Panel that receives the menu header: whichever of the two modules was opened last.
     */
    private var activePanel: LayoutContainer? = null
    /**
     * Called at the end of isDepositAvailable, as soon as the slide-out starts rather than when it
     * ends.
     */
    var quickDepositFinished: (() -> Unit)? = null
    private var standaloneColor = ThemeColors.ebony
    private var defaultColor = ThemeColors.gunmetal
    /**
     * True from the start of a menu slide-out until its tween completes, so onActiveChanged does
     * not start a second dismissal.
     */
    private var membersMenuDismissed = false

    /**
     * Only a stem child whose label is "5" yields a header; children with other labels are
     * skipped.
     */
    private val headerFactories: Map<String, KClass<out MembersMenuHeader>> = mapOf(
        "5" to MembersMenuHeader::class,
    )

    var standaloneMode = false
        set(value) {
            // Acts only on a real change. While false, isDepositAvailable also restores the full
            // bar.
            if (field != value) {
                field = value
                standaloneColor = ThemeColors.ebony
            }
        }

    // cached instance first, then the stored JSON, else a fresh instance
    private val userPrefs: MOSUserPreferences
        get() {
            // qualifiedName is null only for local or anonymous classes; in that case each read
            // builds a new, uncached instance.
            val key = MOSUserPreferences::class.qualifiedName
            val prefs: JsonSerializable
            if (key == null) {
                prefs = MOSUserPreferences::class.createInstance()
            } else {
                val cached = UserPreferences.additionalPreferencesMap[key]
                if (cached != null) {
                    // The cast assumes whatever is cached under this key is an MOSUserPreferences.
                    prefs = cached as MOSUserPreferences
                } else {
                    val json = UserPreferences.userPrefs?.getString(key, null)
                    prefs = if (json != null) {
                        try {
                            // The TypeToken gives Gson the concrete target type for the stored
                            // JSON.
                            val loaded: MOSUserPreferences = Gson().fromJson(json, object : TypeToken<MOSUserPreferences>() {}.type)
                            loaded
                        } catch (e: Exception) {
                            // Unreadable JSON falls back to defaults. Because the result is cached
                            // below, the stored string is not parsed again on later reads.
                            MOSUserPreferences::class.createInstance()
                        }
                    } else {
                        MOSUserPreferences::class.createInstance()
                    }
                    // Later reads return this same object, so changes made through one read are
                    // seen by all others.
                    UserPreferences.additionalPreferencesMap[key] = prefs
                }
            }
            return prefs as MOSUserPreferences
        }

    // offerData is a comma separated list of codes
    private fun matchesCountryList(offerData: ByteArray, countryData: ByteArray): Boolean {
        // Collects bytes up to each comma and compares the finished code at each comma and at the
        // final byte. For "AA,BB" and "BB", "AA" fails at the comma and "BB" matches at the last
        // index. Empty offerData gives false. An empty countryData matches an empty segment such
        // as the gap in "AA,,BB".
        var currentCode = ByteArray(0)
        for (i in offerData.indices) {
            val byte = offerData[i]
            if (byte == ','.toByte()) {
                if (currentCode.contentEquals(countryData)) return true
                currentCode = ByteArray(0)
            } else {
                currentCode += byte
                if (i == offerData.size - 1 && currentCode.contentEquals(countryData)) return true
            }
        }
        return false
    }


    /**
     * Builds the bar's children in append order and sets the initial full-bar state before any
     * delegate registration.
     */
    override fun createChildren() {
        appendChild(background)

        // offers
        appendChild(offersButton)
        // Opens the promotions page on the configured domain, tagged with the user's platformId.
        offersButton.tapHandler = setTapHandler@{
            Navigator.navigateTo("${DataRegistry.config.domain.toHostWithScheme()}/promotions?platformid=${DataRegistry.user.platformId}")
        }

        // header logo
        appendChild(logoImage)
        logoImage.setContentDescription("logo")

        // deposit button
        depositLabel.height = 50f
        depositLabel.textFormat = TextFormat(Typeface.DEFAULT_BOLD, 11f, ThemeColors.pearl, Gravity.Center)
        depositLabel.autoSizeToTextWidth = true
        depositLabel.onChanged("deposit", ModuleName.HeaderModule)
        appendChild(depositLabel)

        // Opens the quick deposit panel when the preference allows it. Otherwise it navigates to
        // the router page on the host where every "www" in the domain is replaced by "members".
        depositLabel.tapHandler = setTapHandler@{
            if (userPrefs.isQuickDepositAvailable) openQuickDeposit()
            else Navigator.instance.navigateTo("${DataRegistry.config.domain.toHostWithScheme().replace("www", "members")}/redirectionapi/router?pageid=7&prdid=1&platformid=${DataRegistry.user.platformId}")
        }

        // hob button
        appendChild(userButton)
        userButton.width = 44f
        userButton.height = 44f
        userButton.layout = paddedLayout(top = 9f, right = 8.5f, bottom = 8f)

        val userIcon = BitmapView(context)
        userIcon.name = "headermodule/user.png"
        userIcon.resizeBitmap(28f, 28f)
        userButton.appendChild(userIcon)
        userButton.setContentDescription("hob")
        userButton.tapHandler = setTapHandler@{ showMembersMenuPanel() }

        // white header
        balanceLabel.textFormat = TextFormat(Typeface.DEFAULT_BOLD, 14f, ThemeColors.snow, Gravity.Natural)
        balanceLabel.autoSizeToTextWidth = true
        balanceLabel.autoSizeToTextHeight = true
        // Shown only in the compact bar; see showCompactHeader.
        balanceLabel.visible = false
        appendChild(balanceLabel)

        closeButton.tapHandler = setTapHandler@{
            // A menu with a parent is still attached, so it is dismissed. Otherwise the tap closes
            // the quick deposit panel.
            if (membersMenuModule.parent != null) {
                openMembersMenu()
            } else {
                isDepositAvailable()
            }
        }

        closeButton.visible = false
        appendChild(closeButton)

        // The full bar is the starting state, so the background and logo begin in their standalone
        // form.
        showDefaultHeader()
        DataRegistry.user.addDelegate(this)
        DataRegistry.user.balanceData.addDelegate(this)
        // Runs once after the first layout, marks the layout dirty to force a second pass, then
        // clears itself.
        postLayout = {
            markLayoutDirty()
            postLayout = null
        }
        // Config updates for the country list arrive in onUpdate, which recomputes the offers
        // button.
        DataRegistry.configHolder?.addDelegate(HashedValue.countryListKey(), this@HeaderView)

        // pick the logo variant for the header style and screen size
        App.addObserver(this) {
            // Re-picks the logo whenever the App reports a change. It uses the same 375-width
            // threshold as showDefaultHeader and showCompactHeader.
            if (whiteLogo) {
                // The small logo variants are used below 375 usable width.
                if (it.usableWidth >= 375)
                    logoImage.name = "headermodule/logo_white.png"
                else
                    logoImage.name = "headermodule/logo_white_small.png"
            } else {
                if (it.usableWidth >= 375)
                    logoImage.name = "headermodule/logo.png"
                else
                    logoImage.name = "headermodule/logo_small.png"
            }
        }
    }

    private fun loadMembersMenu() {
        // If the menu stem is already stored, the header is built at once. Otherwise
        // subscriptionComplete is called back when the subscription delivers it.
        val topic = MenuTopic.TOPIC.value
        if (DataRegistry.stemStore.getStem(topic) == null) {
            DataRegistry.dispatcher.subscribe(topic, null, "/appmembersmenuapi/getandroidloggedindata", ::subscriptionComplete)
        } else {
            subscriptionComplete(topic)
        }
    }

    private fun subscriptionComplete(topic: String) {
        // For every visible child whose label maps to a header class, builds that header, gives it
        // the child's stem and the bar's width, and puts it at index 0 of the active panel. If
        // several children match, each is inserted. currentHeader and the menu's header end up as
        // the last one, and only that one is detached on the next run.
        currentHeader?.detach()

        val stem = DataRegistry.stemStore.getStem(topic)
        stem?.visibleChildren?.forEach { data ->
            val label = data.data.getString(HashedValue.label) ?: return@forEach

            // The reflective call passes one Context, so the header class's primary constructor
            // must take exactly that argument; any other signature makes call throw.
            val newHeader: MembersMenuHeader? = headerFactories[label]?.primaryConstructor?.call(context)
            if (newHeader == null) return@forEach

            newHeader.stem = data
            newHeader.width = this@HeaderView.width

            // With no active panel nothing is inserted, yet currentHeader is still set.
            activePanel?.insertChild(newHeader, 0)

            currentHeader = newHeader
            membersMenuModule.header = currentHeader
            FlowLayouts.layout = this@HeaderView
        }
    }

    override fun onLayoutRequested() {
        super.onLayoutRequested()

        // Lays every control out in a 50-point row below App.topInset. A 44-point userButton gets
        // y = 3 + topInset, and on a 375-wide bar its x is 375 - 44 - 8 = 323. The deposit label
        // sits 7 points to its left, measured by its formatter width.
        offersButton.setX(if (App.usableWidth >= 768f) 20f else 15f)
        offersButton.setY((50f - offersButton.height) / 2f + App.topInset)
        balanceLabel.setY((50f - balanceLabel.height) / 2f + App.topInset)
        logoImage.width = logoImage.naturalWidth
        logoImage.height = logoImage.naturalHeight
        // Logo drawn at natural size, centred horizontally.
        logoImage.setX((this.width - (logoImage.width)) / 2)
        logoImage.setY((50f - logoImage.height) / 2f + App.topInset)

        userButton.setX((this.width - userButton.width) - 8)
        userButton.setY((50f - userButton.height) / 2f + App.topInset)
        depositLabel.setX(userButton.x - 7 - depositLabel.formatter.width)
        depositLabel.setY(App.topInset + 1)

        closeButton.setX(this.width - (closeButton.width) - 9f)
        closeButton.setY((50f - closeButton.height) / 2f + App.topInset)

        updateOffersVisibility()
        balanceLabel.formatter
        balanceLabel.setX(10f)

        background.width = this@HeaderView.width
        background.height = this@HeaderView.height

        // Reading membersMenuModule here creates the menu on the first layout pass.
        membersMenuModule.width = this@HeaderView.width
    }

    private fun updateOffersVisibility() {
        // The compact bar always hides offers. Otherwise a non-empty country list hides them
        // unless the user's userKey appears in it. Past that check, offers show only for a
        // logged-in user whose preferences enable them.
        if (whiteLogo) {
            offersButton.visible = false
        } else {
            markLayoutDirty()
            val configHolder = DataRegistry.configHolder
            var showOffers = true
            configHolder?.getString(HashedValue.countryListKey())?.takeIf { it.isNotEmpty() }?.let { countries ->
                if (!matchesCountryList(countries.toByteArray(), DataRegistry.user.userKey.toByteArray())) {
                    offersButton.visible = false
                    return
                }
            }
            val mosPrefs = userPrefs
            if (DataRegistry.user.isLoggedIn == false || !mosPrefs.isDisplaySportsMyOffers)
                showOffers = false
            offersButton.visible = showOffers
        }
    }

    /**
     * Shows the compact bar, detaches the members menu, adds quick deposit as a popup and, once
     * measured, slides it down. It then becomes the active panel, so loadMembersMenu puts the menu
     * header at its top.
     */
    fun openQuickDeposit() {
        applyDefaultHeader()
        quickDepositModule.width = this.width
        quickDepositModule.showDepositSection = true
        quickDepositModule.includeInLayout = false
        quickDepositModule.refreshPreferences()
        // With Google Pay the default, a wallet that can't pay sends the user to the deposit page instead.
        quickDepositModule.loadGooglePayOptions()
        membersMenuModule.detach()

        PopupManager.PopupOps.setRootY(PopupManager.offsetX)
        PopupManager.addPopup(quickDepositModule, 0f)
        quickDepositModule.scheduleLayout()
        // Runs after scheduleLayout has measured the panel, so the start offset of -height is
        // known. The panel then tweens from -height to 0 in 0.3 s and the hook clears itself.
        quickDepositModule.postLayout = {
            quickDepositModule.postLayout = null
            quickDepositModule.setY(-quickDepositModule.height)
            tween(
                from = { quickDepositModule.y },
                setter = { quickDepositModule.setY(it) },
                to = { 0f },
                duration = 0.3f,
                easing = Easings3.easeInOutCubic
            )
        }
        activePanel = quickDepositModule
        loadMembersMenu()
    }

    private fun showMembersMenuPanel() {
        applyDefaultHeader()
        // Cancelling first stops an unfinished slide-out from fighting the slide-in.
        membersMenuAnimation?.cancel()

        membersMenuModule.delegate = this@HeaderView
        membersMenuModule.percentWidth = WidthFraction.Full.value
        membersMenuModule.scheduleLayout()

        // A menu at y = 0 is parked, so it is moved to -height first. With a height of 400 that
        // gives a -400 to 0 slide. A menu caught mid-exit, say at -150, slides in from -150
        // instead.
        membersMenuModule.postLayout = {
            val isParked = membersMenuModule.y == 0f
            if (isParked) {
                membersMenuModule.setY(-membersMenuModule.height)
            }
            val isOffScreen = membersMenuModule.y == -membersMenuModule.height
            val startY = if (isOffScreen) -membersMenuModule.height else membersMenuModule.y

            membersMenuAnimation = tween(
                from = { startY },
                setter = { membersMenuModule.setY(it) },
                to = { 0f },
                duration = 0.3f,
                easing = Easings3.easeInOutCubic
            )

            membersMenuModule.postLayout = null
            markLayoutDirty()
        }

        // Detaches the menu before adding it back at MEMBERSMENU priority, so it is never attached
        // twice.
        if (membersMenuModule.parent != null) {
            membersMenuModule.detach()
        }

        PopupManager.addPopup(
            membersMenuModule, 0f, PopupPriority.MEMBERSMENU
        )
        activePanel = membersMenuModule
        loadMembersMenu()
        membersMenuModule.refreshMembersData()
    }

    /**
     * Dismisses the members menu. It restores the full bar, removes the popup at once and slides
     * the menu to -height. On completion it resets the popup root offset and clears
     * membersMenuDismissed.
     */
    fun openMembersMenu() {
        applyStandaloneHeader()
        membersMenuAnimation?.cancel()
        membersMenuDismissed = true
        membersMenuModule.reloadQuickDeposit()
        PopupManager.removePopup(membersMenuModule, 0f)

        membersMenuAnimation = tween(
            from = { membersMenuModule.y },
            setter = { membersMenuModule.setY(it) },
            to = { -membersMenuModule.height },
            duration = 0.3f,
            easing = Easings3.easeInOutCubic
        )
            .onComplete {
                PopupManager.PopupOps.setRootY(0f)
                membersMenuDismissed = false
            }
    }

    /**
     * Pairs defaultColor with the compact bar; used whenever a panel opens.
     */
    fun applyDefaultHeader() {
        background.targetColor = defaultColor
        animateBackgroundColor()

        showCompactHeader()
    }

    /**
     * Pairs standaloneColor with the full bar; used whenever a panel closes.
     */
    fun applyStandaloneHeader() {
        background.targetColor = standaloneColor
        animateBackgroundColor()

        showDefaultHeader()
    }

    fun animateBackgroundColor() {
        // Both ends are read at call time. Cancelling the previous tween means an interrupted fade
        // restarts from the colour it had reached. The tween drives progress from 1 to 0 over 0.2
        // s, writing the interpolated colour and invalidating graphics each step.
        val startColor = background.currentColor
        val targetColor = background.targetColor

        quickDepositAnimation?.cancel()

        quickDepositAnimation = tween(
            from = { 1f },
            setter = { progress ->
                background.currentColor = ArgbColor.interpolate(startColor, targetColor, progress)
                background.invalidateGraphics()
            },
            to = { 0f },
            duration = 0.20f,
            easing = QuadEasings.quadInOut
        )

        markLayoutDirty()
        markNeedsCreate()
    }

    private fun showDefaultHeader() {
        depositLabel.visible = true
        // Provisional value. fetchUserData's callback below replaces it with the full country-list
        // and preference check.
        offersButton.visible = DataRegistry.user.level != 2 && DataRegistry.user.isLoggedIn
        userButton.visible = true
        balanceLabel.visible = false
        closeButton.visible = false
        whiteLogo = false
        if (App.usableWidth >= 375)
            logoImage.name = "headermodule/logo.png"
        else
            logoImage.name = "headermodule/logo_small.png"
        userPrefs.fetchUserData { updateOffersVisibility() }
    }

    private fun showCompactHeader() {
        depositLabel.visible = false
        offersButton.visible = false
        userButton.visible = false
        balanceLabel.visible = true
        closeButton.visible = true
        whiteLogo = true
        if (App.usableWidth >= 375)
            logoImage.name = "headermodule/logo_white.png"
        else
            logoImage.name = "headermodule/logo_white_small.png"
    }


    private val membersMenuModule get() = membersMenuLazy.value
    private val quickDepositModule get() = quickDepositLazy.value

    /**
     * When the menu is fully open (y == 0) it is dismissed. The quick deposit panel is closed in
     * every case.
     */
    override fun onTapCompleted() {
        if (membersMenuModule.y == 0f) openMembersMenu()
        isDepositAvailable()
    }

    /**
     * Always returns true after starting the close. Reading quickDepositModule creates that panel
     * if it does not exist yet. The popup is removed before the 0.3 s slide to -height, and the
     * root offset is reset when the slide ends.
     */
    override fun isDepositAvailable(): Boolean {
        if (!standaloneMode) applyStandaloneHeader()
        if (quickDepositModule.hasFocus()) quickDepositModule.animateOut()
        PopupManager.removePopup(quickDepositModule, 0f)
        tween(
            from = { quickDepositModule.y },
            setter = { quickDepositModule.setY(it) },
            to = { -quickDepositModule.height },
            duration = 0.3f,
            easing = Easings3.easeInOutCubic
        ).onComplete {
            PopupManager.PopupOps.setRootY(0f)
        }

        quickDepositFinished?.invoke()
        return true
    }

    override fun onSlideInFinished() {}
    override fun onCloseRequested() {
        // The result is always true, so navigation to the members router page always follows after
        // 0.3 s, the length of the slide-out.
        val animate = isDepositAvailable()
        if (animate) {
            after(0.3f) {
                Navigator.instance.navigateTo("${DataRegistry.config.domain.toHostWithScheme().replace("www", "members")}/redirectionapi/router?pageid=7&prdid=1&platformid=${DataRegistry.user.platformId}")
            }
        }
    }
    /**
     * Same dismissal as openMembersMenu but with quart easing and no reloadQuickDeposit. The popup
     * is removed only after the 0.3 s slide has had time to finish.
     */
    override fun onPrimaryAction() {
        applyStandaloneHeader()
        membersMenuAnimation?.cancel()
        membersMenuDismissed = true

        membersMenuAnimation = tween(
            from = { membersMenuModule.y },
            setter = { membersMenuModule.setY(it) },
            to = { -membersMenuModule.height },
            duration = 0.3f,
            easing = QuartEasings.quartInOut
        ).onComplete {
            PopupManager.PopupOps.setRootY(0f)
            membersMenuDismissed = false
        }
        after(0.3f) {
            PopupManager.removePopup(membersMenuModule, 0f)
        }
    }

    override fun onSecondaryAction() {
        // Acts only on a fully open menu.
        if (membersMenuModule.y == 0f) openMembersMenu()
    }
    override fun onDepositShown() {}

    override fun onActiveChanged(user: User, isActive: Boolean) {
        // Dismisses a still-attached menu when the user goes inactive, unless a dismissal is
        // already running.
        if (!isActive && membersMenuModule.parent != null && !membersMenuDismissed) openMembersMenu()
    }

    override fun onBalanceChanged(data: BalanceData) {
        // Ignores the argument and reads the registry's balance; a null balance shows as an empty
        // label.
        balanceLabel.text = DataRegistry.user.balanceData.balance ?: ""
    }

    override fun onUpdate(stem: Stem, updateData: AttributeSet) {
        // Fires for the country-list key registered in createChildren.
        updateOffersVisibility()
    }
}
