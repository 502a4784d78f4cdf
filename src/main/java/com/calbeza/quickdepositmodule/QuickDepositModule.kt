/*
 * Hosts a deposit panel and a deposit section that slides out beneath it, with the whole module
 * shown as a popup over a darkwash. onAmountChanged takes the module off its parent, adds it as a
 * popup and animates the section down from behind the panel. animateIn and animateOut remove the
 * popup, collapse the panel and append the module back into the remembered parentLayout. The user
 * preferences, read from a shared cache, decide whether refreshPreferences opens or closes the
 * module and whether the Google Pay readiness check runs. The reported height is derived from
 * whichever children are attached.
 */
package com.calbeza.quickdepositmodule

import android.content.Context
import com.calbeza.applicationpreferences.MOSUserPreferences
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.gen6.ui.DarkwashView
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.PopupComponent
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.PopupPriority
import com.calbeza.gen6.ui.TapEvent
import com.calbeza.gen6.ui.TweenAnimation
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.afterLayoutOnce
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.util.JsonSerializable
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.googlepaymodule.GooglePayHolder
import com.calbeza.googlepaymodule.ReadyToPayResult
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.reflect.full.createInstance

class QuickDepositModule(context: Context, delegate: QuickDepositDelegate) : LayoutContainer(context),
    QuickDepositListener, DepositEvents, PopupComponent {
    /**
     * The layout the module goes back into when the popup closes; it is captured from parent the
     * first time animateIn or onAmountChanged runs.
     */
    private var parentLayout: ValidatedLayout? = null
        // The popup's darkwash is never the view's home: the manager takes it off the screen on removal.
        set(value) { field = value.takeUnless { it is DarkwashView } }
    /**
     * The running slide tween; each new slide cancels it first, so two tweens never write
     * depositSection.y at once.
     */
    private var slideAnimation: TweenAnimation? = null

    var delegate: QuickDepositDelegate = delegate

    private val depositPanel = QuickDepositPanel(context)
    private val depositSection = QuickDepositSection(context)
    /**
     * Read in createChildren, so it must be set before the children are created; it also controls
     * field activation in onLayoutRequested.
     */
    var showDepositSection = false

    fun refreshPreferences() {
        // cached preferences, else the stored JSON, else defaults
        val key = MOSUserPreferences::class.qualifiedName
        // qualifiedName is null only for local or anonymous classes; in that case defaults are
        // used and nothing is cached.
        val preferences = if (key == null) {
            MOSUserPreferences::class.createInstance()
        } else {
            val cached = UserPreferences.additionalPreferencesMap[key]
            if (cached != null) {
                cached as MOSUserPreferences
            } else {
                val json = UserPreferences.userPrefs?.getString(key, null)
                val loaded: JsonSerializable = if (json != null) {
                    try {
                        // Any parse exception falls back to default preferences instead of
                        // failing.
                        Gson().fromJson(json, object : TypeToken<MOSUserPreferences>() {}.type)
                    } catch (e: Exception) {
                        MOSUserPreferences::class.createInstance()
                    }
                } else {
                    MOSUserPreferences::class.createInstance()
                }
                // Caching the loaded object means later calls share this instance, so setters
                // called on it change the cached copy.
                UserPreferences.additionalPreferencesMap[key] = loaded
                loaded as MOSUserPreferences
            }
        }
        // The module is appended back to its home only when it is currently detached.
        if (parent == null) parentLayout?.appendChild(this)
        depositPanel.expand()

        // The availability flag chooses between showing the popup and asking the delegate to
        // close.
        if (preferences.isQuickDepositAvailable) {
            onAmountChanged()
        } else {
            onClosed()
        }
    }

    fun loadGooglePayOptions() {
        depositSection.resetForm()
        markLayoutDirty()
        // cached preferences, else the stored JSON, else defaults
        val key = MOSUserPreferences::class.qualifiedName
        val preferences = if (key == null) {
            MOSUserPreferences::class.createInstance()
        } else {
            val cached = UserPreferences.additionalPreferencesMap[key]
            if (cached != null) {
                cached as MOSUserPreferences
            } else {
                val json = UserPreferences.userPrefs?.getString(key, null)
                val loaded: JsonSerializable = if (json != null) {
                    try {
                        Gson().fromJson(json, object : TypeToken<MOSUserPreferences>() {}.type)
                    } catch (e: Exception) {
                        MOSUserPreferences::class.createInstance()
                    }
                } else {
                    MOSUserPreferences::class.createInstance()
                }
                UserPreferences.additionalPreferencesMap[key] = loaded
                loaded as MOSUserPreferences
            }
        }
        if (preferences.isGooglePayDefault) {
            // The readiness check runs only when Google Pay is the default, and its result arrives
            // in the lambda.
            GooglePayHolder.manager.checkReadyToPay(
                preferences.getGooglePaySupported()?.PaymentNetworks?.toList(),
                preferences.getGooglePaySupported()?.AllowCreditCards?.toString(),
                context
            ) {
                // Any result other than NOT_SUPPORTED keeps Google Pay as the default;
                // NOT_SUPPORTED also turns quick deposit off and triggers a redirect.
                preferences.setGooglePayDefault(it != ReadyToPayResult.NOT_SUPPORTED)
                if (!preferences.isGooglePayDefault) {
                    preferences.setQuickDepositAvailable(false)
                    // The redirect runs on a later validator pass, and String.replace turns every
                    // "www" in the host string into "members".
                    DataRegistry.validator.invokeLater {
                        delegate.isDepositAvailable()
                        Navigator.instance.navigateTo(
                            DataRegistry.config.domain.toHostWithScheme().replace("www", "members", false) +
                                "/redirectionapi/router?pageid=7&prdid=1&platformid=" + DataRegistry.user.platformId
                        )
                    }
                }
            }
        }
    }

    override fun onLayoutRequested() {
        super.onLayoutRequested()
        // Activation is deferred so it runs after the current layout pass.
        if (showDepositSection) {
            DataRegistry.validator.invokeLater {
                depositSection.activateAmountField()
            }
        }
    }

    override fun onDepositClicked() {
        animateIn()
    }

    fun animateIn() {
        if (parentLayout == null) parentLayout = parent as? ValidatedLayout

        // When the delegate reports a deposit available, the module stays where it is and only
        // refocuses the amount field.
        if (delegate.isDepositAvailable()) {
            if (depositSection.hasFocus()) {
                depositSection.activateAmountField()
            }
            return
        }

        if (hasFocus()) {
            focusDepositSection()
        }

        PopupManager.removePopup(this, 0f)
        depositPanel.collapse()

        slideAnimation?.cancel()
        // With no start value given, the tween moves from the section's current y to panel height
        // minus section height: a panel 200 high and a section 300 high give a target of -100,
        // behind the panel.
        slideAnimation =
            tween(
                { depositSection.y = it },
                { depositSection.y },
                { depositPanel.height - depositSection.height },
                0.2f
            ).onComplete {
                // After the slide the section is removed, and the module is detached and appended
                // back into its home before the delegate is told.
                depositSection.detach()
                invalidateFrame()
                detach()
                parentLayout?.appendChild(this)
                delegate.onSlideInFinished()
            }
    }

    fun onDepositTap(tap: TapEvent) {
        delegate.isDepositAvailable()
    }

    fun focusDepositSection() {
        depositSection.activateAmountField()
    }

    /**
     * Performs the same teardown as animateIn, but immediately and with the form reset.
     */
    fun animateOut() {
        PopupManager.removePopup(this, 0f)
        depositPanel.collapse()
        slideAnimation?.cancel()
        depositSection.resetForm()
        depositSection.detach()
        invalidateFrame()
        parentLayout?.appendChild(this)
    }

    override fun onShow() {
        delegate.onCloseRequested()
    }

    override fun onClosed() {
        delegate.onCloseRequested()
    }

    override fun onHide() {
        animateIn()
    }

    override fun onAmountChanged() {
        // The home is captured before detaching, because parent is gone afterwards and the popup
        // is rooted at it.
        if (parentLayout == null) parentLayout = parent as? ValidatedLayout
        if (parent != null) detach()
        PopupManager.addPopupWithDarkwash(
            this,
            0f,
            priority = PopupPriority.MEDIUM,
            root = parentLayout
        )
        // add and position the deposit section off-screen
        depositSection.resetForm()
        invalidateFrame()
        // First in the list, so it slides out from under the panel; the slide places it below the
        // panel, so the layout places the panel alone (else the panel went below the section,
        // over its lower part).
        depositSection.includeInLayout = false
        insertChild(depositSection, DEFAULT_INDEX)

        // Only an existing layout is wrapped; afterLayoutOnce runs the slide after the next pass,
        // once the section's height is known.
        layout?.let {
            layout = afterLayoutOnce(it) {
                depositSection.y = -depositSection.height
                depositSection.visible = true

                slideAnimation?.cancel()
                // With a panel 200 high and a section 300 high, the section moves from y -100 to
                // 200, ending just below the panel.
                slideAnimation =
                    tween(
                        setter = { depositSection.y = it },
                        from = { depositPanel.height - depositSection.height },
                        to = { depositPanel.height },
                        duration = 0.2f,
                    ).onComplete {
                        DataRegistry.validator.invokeLater {
                            depositSection.activateAmountField()
                        }
                    }
            }
        }

        // The delegate is told straight away, before the slide has run.
        delegate.onDepositShown()
    }

    override fun createChildren() {
        // The module itself stays out of its parent's layout; the panel and section take part only
        // when showDepositSection is true.
        includeInLayout = false
        layout = verticalLayout()

        depositPanel.percentWidth = WidthFraction.Full.value
        depositPanel.includeInLayout = showDepositSection
        depositPanel.delegate = this
        depositPanel.defaultActive = showDepositSection
        appendChild(depositPanel)

        depositSection.delegate = this
        depositSection.includeInLayout = showDepositSection
        depositSection.percentWidth = WidthFraction.Full.value
        // The module's height depends on the section, so each section layout invalidates the
        // module's frame.
        depositSection.postLayout = {
            invalidateFrame()
        }
        if (showDepositSection) appendChild(depositSection)
    }

    override var height: Float
        get() {
            // Height is panel plus section while the section is attached (200 + 300 = 500),
            // otherwise just the panel; assigned values are not stored and only invalidate the
            // frame.
            return if (depositSection.parent != null) {
                depositPanel.height + depositSection.height
            } else {
                depositPanel.height
            }
        }
        set(value) {
            invalidateFrame()
        }

    companion object {
        /**
         * Index 0 puts the section first in the child list.
         */
        const val DEFAULT_INDEX: Int = 0
    }
}
