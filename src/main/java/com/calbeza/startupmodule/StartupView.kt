package com.calbeza.startupmodule

import android.content.Context
import com.calbeza.geolocationmodule.GeolocationManager
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.data.SubscribeFlags
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.Bounds
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.util.JsonSerializable
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.sportsbook.App
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import app.theme.ThemeColors
import java.lang.ref.WeakReference
import java.util.Locale
import kotlin.reflect.full.createInstance

/**
 * Fetches and displays startup info
 */
class StartupView(context: Context) : ValidatedLayout(context), StemAware, StartupCallbacks {

    private var geolocation = GeolocationManager.getInstance()
    private val container = LayoutContainer(context)
    private var banner: LogoView? = null
    private var background = ThemeColors.ebony

    override var stem: Stem? = null
        set(value) {
            // Returning early on the same stem avoids removing and re-adding this view as a
            // subscriber.
            if (value == field) return
            field?.removeDelegate(this)
            value?.addDelegate(this)
            field = value
        }

    var delegate: WeakReference<StartupListener>? = null

    fun requestStem() {
        val language = when {
            // Locale equality compares language and region, so only exact zh, zh-CN, zh-TW matches
            // are mapped; anything else uses its BCP 47 tag, e.g. "en-GB".
            Locale.getDefault() == Locale.CHINESE || Locale.getDefault() == Locale.SIMPLIFIED_CHINESE -> "zh-cn"
            Locale.getDefault() == Locale.TRADITIONAL_CHINESE -> "zh-hk"
            else -> Locale.getDefault().toLanguageTag()
        }
        val url = "${geolocation.page}?gcc=${geolocation.lastCountry}&lalc=$language&a=1"

        DataRegistry.dispatcher.subscribe(
            "#WP#",
            flags = SubscribeFlags.SUPPRESS_STANDARD_QS_PARAMS,
            endpoint = url
        ) { stemToParse ->

            // Attempt to parse the welcome page
            stem = DataRegistry.stemStore.getStem(stemToParse)
            // A local copy lets the compiler smart-cast, since the stem property is mutable.
            val stem = stem
            if (stem == null) {
                onWelcomeReset()
                return@subscribe
            }

            // Escape if the page has no children
            if (stem.children.isEmpty()) {
                // An empty page neither resets nor notifies the delegate, so the view keeps its
                // current state.
                return@subscribe
            }

            // When flagged, escape if the page has been shown already for this default page
            if (stem.data.get(HashedValue.WELCOME) == "1") {
                // The stored preferences are read once and cached, so the change to value below
                // is what later reads see.
                val preferences = UserPreferences.initializeAdditionalPreferences<StartupPreferences>()
                // The welcome page was already shown for this page, so fade out instead of
                // building it again.
                if (preferences.value == geolocation.page) {
                    onWelcomeReset()
                    return@subscribe
                }

                preferences.value = geolocation.page
            }

            // Set background if any is selected
            background = ArgbColor(stem.data.get(HashedValue.BACKGROUND)?.toLongOrNull(16)?.toInt() ?: 0x137A5A)

            // Detach any existing children and attach the container
            for (child in children) {
                (child as ValidatedLayout).detach()
            }
            visible = true
            container.layout = verticalLayout(spacing = 10f)
            appendChild(container)

            // Show banner if required
            if (stem.data.get(HashedValue.BANNER) != "1") {
                // The banner is shown unless BANNER is exactly "1".
                val logo = LogoView(context)
                banner = logo
                logo.width = width
                container.appendChild(logo)
            }

            // Walk the stem three levels deep, creating a view for each child from its page type
            for (child in stem.children) {
                // A missing page type is passed as an empty string; when no view is created, that
                // child and its whole subtree are skipped.
                val view = PageTypeRegistry.registry.createView(
                    child.data.get(HashedValue.PAGE_TYPE) ?: "",
                    context
                ) ?: continue

                // Append view to main parent container
                (view as StemAware).stem = child
                // Only sub and leaf views get this view as delegate; top-level views and anything
                // deeper than three levels are not wired.
                container.appendChild(view)

                // Walk sub levels
                for (sub in child.children) {

                    // Attempt to create view from string value
                    val subView = PageTypeRegistry.registry.createView(
                        sub.data.get(HashedValue.PAGE_TYPE) ?: "",
                        context
                    ) ?: continue

                    (subView as? DelegateOwner)?.delegate = this@StartupView
                    (subView as StemAware).stem = sub
                    view.appendChild(subView)

                    // Walk the last level
                    for (leaf in sub.children) {

                        // Attempt to create view from string value
                        val leafView = PageTypeRegistry.registry.createView(
                            leaf.data.get(HashedValue.PAGE_TYPE) ?: "",
                            context
                        ) ?: continue

                        (leafView as? DelegateOwner)?.delegate = this@StartupView
                        (leafView as StemAware).stem = leaf
                        subView.appendChild(leafView)
                    }
                }
            }
            // Runs once the whole tree is attached, so layout and paint see every child.
            notifyPather()
            markLayoutDirty()
            invalidateGraphics()
        }

    }

    /**
     * adds children
     */
    override fun createChildren() {

        // Set initial size to be modified by the layout observer
        App.addObserver(this) {

            // Set size on layout changes
            width = it.usableWidth
            // The view height includes the top inset while the container height does not.
            height = it.heightDp + it.topInset

            // Set container size
            container.width = it.usableWidth
            container.height = it.heightDp

            // Align each child within this view
            for (child in children) {
                // This return leaves the whole callback, so children after a non-ValidatedLayout
                // one are not aligned.
                val layout = child as? ValidatedLayout ?: return@addObserver
                ValidatedLayout.alignOps.align(this@StartupView, layout)
            }

        }

        // The page is requested after the observer is registered, so sizing is in place before
        // views are built.
        requestStem()

    }

    /**
     * hide immediately and notify delegate startup is finished
     */
    override fun onWelcomeShown() {
        // Reset calls onStartupStarted, so the delegate hears started before finished.
        onWelcomeReset()
        delegate?.get()?.onStartupFinished()
    }

    /**
     * override to make sure background is drawn
     */
    override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
        graphics.fillRect(rect, background)
    }

    override fun onWelcomeHidden() {
        onWelcomeReset()
    }

    /**
     * keeps the container sized to this view
     */
    override fun onLayoutRequested() {
        container.width = width
        container.height = height
    }

    /**
     * fade out and detach
     */
    override fun onWelcomeReset() {
        // Stop size updates before fading so the detaching view is not resized.
        App.removeObserver(this)
        delegate?.get()?.onStartupStarted()
        // Fades alpha from 1 to 0 over 0.2 and detaches only when the tween ends.
        tween({ alpha = it }, { 1f }, { 0f }, 0.2f).onComplete { detach() }
    }

}
