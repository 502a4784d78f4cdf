/*
 * Base view for one tab: an icon above an uppercase localized label, with a selected and an
 * unselected look. TabBar assigns delegate, stem and percentWidth to each item. select and
 * deselect only record the state and mark the view for recreation. onCreateChildren then swaps the
 * label style and icon file name and rescales the icon to a height of 19. Subclasses supply
 * tabType, mlKey and imageName.
 */
package com.calbeza.tabbarmodule

import android.content.Context
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.navigation.NavigationContent
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.AttributedTextView
import com.calbeza.gen6.ui.BitmapView
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.util.ModuleName
import com.calbeza.sportsbook.App
import app.theme.ThemeColors
import java.lang.ref.WeakReference
import java.util.Locale

open class TabBarItem<T : LayoutContainer>(context: Context) : LayoutContainer(context), StemAware {
    var delegate: WeakReference<T>? = null
    override var stem: Stem? = null
        set(value) {
            // Equal values return early, so this item is not added to the same stem as a delegate
            // twice.
            if (field == value) return
            field = value
            value?.addDelegate(this)
        }
    internal open var tabType: NavigationContent? = null
    internal open var mlKey = ""
    internal open val imageName = ""

    private val iconContainer = ValidatedLayout(context)
    private val icon = BitmapView(context)
    open val label = AttributedTextView(context)

    private var selected = false
    /**
     * Set by select and deselect, so onCreateChildren restyles only after a state change.
     */
    private var pendingUpdate = false

    private val backgroundColor: ArgbColor
        get() = if (App.isDarkMode) ThemeColors.navy else ThemeColors.ash

    override fun onCreateChildren() {
        if (pendingUpdate) {
            pendingUpdate = false
            // Unselected strips _selected from the name; selected inserts it before the extension,
            // so home.png becomes home_selected.png and back again.
            icon.name = if (!selected) {
                label.textFormat = (
                    if (App.isDarkMode) TabBarStyles.unselectedStyles().dark
                    else TabBarStyles.unselectedStyles().light
                )
                icon.name.replace("_selected", "")
            } else {
                label.textFormat = (
                    if (App.isDarkMode) TabBarStyles.selectedStyles().dark
                    else TabBarStyles.selectedStyles().light
                )
                icon.name.replace(".png", "") + "_selected.png"
            }
        }

        // Scales the height to 19 and keeps the aspect ratio: an icon 38 high and 50 wide gives
        // scale 0.5 and width 25.
        if (icon.height != 19f) {
            val scale = 19f / icon.height
            val width = icon.width * scale
            icon.resizeBitmap(19f, width)
        }
    }

    override fun onLayoutRequested() {
        // Sizes are set before super so the layout uses them; alignment runs afterwards, centring
        // the icon in its 30-high container and placing the label 6 below it.
        iconContainer.height = 30f
        iconContainer.width = width
        label.height = 26f
        label.width = width
        super.onLayoutRequested()

        ValidatedLayout.alignOps.align(iconContainer, icon)
        ValidatedLayout.alignOps.centerVertically(iconContainer, icon)
        ValidatedLayout.alignOps.placeBelow(iconContainer, label, 6f)
    }

    override fun createChildren() {
        // An empty imageName is only traced, and setup continues.
        if (imageName.isEmpty()) ErrorReporter.trace("Image name must be set")
        layout = verticalLayout()
        icon.name = imageName
        label.textFormat = (
            if (App.isDarkMode) TabBarStyles.unselectedStyles().dark
            else TabBarStyles.unselectedStyles().light
        )
        // The label text follows mlKey and is uppercased using the default locale.
        label.onChangedWithTransform(mlKey, ModuleName.TabBarModule) {
            it.uppercase(Locale.getDefault())
        }

        appendChild(iconContainer)
        iconContainer.appendChild(icon)
        appendChild(label)
    }

    fun select() {
        selected = true
        pendingUpdate = true
        markNeedsCreate()
    }

    fun deselect() {
        selected = false
        pendingUpdate = true
        markNeedsCreate()
    }
}
