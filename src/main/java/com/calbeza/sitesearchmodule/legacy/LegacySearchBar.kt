/*
 * Builds the site-search header and keeps its accent line in step with how much the user has
 * typed. createChildren assembles the label, the icon, input and clear-button row, and sizes the
 * header from the app insets. onLayoutRequested then places the row under the label. The input
 * field reports edits back here, since it is given this object as its search delegate.
 * onSearchTextChanged and onSearchCleared set searchBarActive, whose setter runs the colour tween
 * that paintGraphics reads through brush.
 */
package com.calbeza.sitesearchmodule.legacy

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.BitmapView
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.horizontalLayout
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.util.ModuleName
import com.calbeza.sitesearchmodule.SearchConfig
import com.calbeza.sitesearchmodule.SearchHeaderBase
import com.calbeza.sitesearchmodule.SearchHeaderDelegate
import com.calbeza.sportsbook.App

/**
 * Legacy search header for site search.
 *
 * Shows a localized title above a row with a search icon, a text input field
 * and a clear button. An accent line is drawn along the bottom edge; its colour
 * animates between two theme colours when the search becomes active or inactive.
 *
 * @param context The Android context.
 * @param searchHeaderDelegate Delegate for handling search events.
 */
class LegacySearchBar(
    context: Context,
    private val searchHeaderDelegate: SearchHeaderDelegate
) : SearchHeaderBase(context) {

    companion object {
        /**
         * Lazily built once in the companion and shared by every instance.
         */
        val defaultTextFormat: TextStyle by lazy { TextStyle(Typeface.DEFAULT_BOLD, 22f, ThemeColors.ivory, Gravity.Natural) }
    }

    private val searchLabel = ContextualView(context)
    private val searchInput = SearchInputField(context, searchDelegate = this)
    private val searchIcon = ValidatedLayout(context)
    private val contentRow = LayoutContainer(context)
    private val iconImage = BitmapView(context)
    private val clearButton = ClearIconView(context)

    // Animates the accent line colour whenever the active state changes.
    private var searchBarActive = false
        set(value) {
            // Returning early means further keystrokes that keep the same state do not restart the
            // 0.2-second tween.
            if (field == value) return
            val start = if (value) ThemeColors.moss else ThemeColors.dusk
            val end = if (value) ThemeColors.dusk else ThemeColors.moss

            // Because t runs from 1 down to 0, interpolate begins at `end` and finishes at `start`.
            // Activating fades dusk to moss, and deactivating fades moss to dusk.
            tween(
                setter = { t ->
                    brush = ArgbColor.interpolate(start, end, t)
                    invalidateGraphics()
                },
                from = { 1f },
                to = { 0f },
                duration = 0.2f
            )

            // The field is stored only after the tween starts; the tween's setter uses the
            // captured start and end locals, not this field.
            field = value
        }

    /**
     * Written by the tween's setter on each step and read by paintGraphics to stroke the bottom
     * line.
     */
    private var brush: ArgbColor = ThemeColors.moss
    private lateinit var point1: Point2
    private lateinit var point2: Point2

    /**
     * Places the end points of the bottom accent line at the current size.
     */
    override fun updateFrame() {
        // The y of both points is the height, so the line runs along the bottom edge; rebuilding
        // them on every frame update keeps the line in step with resizes.
        point1 = Point2(0f, height)
        point2 = Point2(width, height)
        super.updateFrame()
    }

    override fun createChildren() {
        includeInLayout = false
        percentWidth = WidthFraction.Full.value

        contentRow.layout = horizontalLayout(5f, verticalMargin = 5f)
        iconImage.name = "tabbarmodule/search_dark_selected.png"
        searchInput.caretColor = ThemeColors.tide
        clearButton.visible = false
        clearButton.tapHandler = { resetSearch() }

        searchLabel.autoSizeToTextHeight = true
        searchLabel.paddingLeft = 10f
        searchLabel.onChanged("search", ModuleName.SiteSearchModule)
        searchLabel.textFormat = defaultTextFormat
        searchLabel.autoSizeToTextWidth = true

        appendChild(searchLabel)

        searchIcon.appendChild(iconImage)
        contentRow.appendChild(searchIcon)
        contentRow.appendChild(searchInput)
        contentRow.appendChild(clearButton)
        appendChild(contentRow)

        // With a top inset of 24, the header becomes 135 tall and the label sits at y 39, so the
        // content clears the inset area.
        App.addObserver(this){ appInsets ->
            height = 111f + appInsets.topInset
            searchLabel.y = 15f + appInsets.topInset
        }
    }

    override fun onLayoutRequested() {
        contentRow.width = width
        contentRow.staticWidth = 44
        contentRow.x = 6f

        searchIcon.height = 44f
        searchIcon.width = 30f

        iconImage.height = 16f
        iconImage.width = 14f
        iconImage.resizeBitmap(20f, 20f)

        searchInput.percentWidth = WidthFraction.Full.value
        searchInput.height = 44f

        // The row's y depends on the label's y, which the inset observer sets, and on the label's
        // text height.
        contentRow.y = searchLabel.y + searchLabel.formatter.height + 11f

        alignOps.alignRight(contentRow, clearButton)
        alignOps.align(searchIcon, iconImage)
        alignOps.centerVertically(searchIcon, iconImage)
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.onyx)
        graphics.drawLine(brush, 4f, point1, point2)
    }

    override fun getSearchBarText(): String {
        // A null input text is reported as an empty string.
        return searchInput.text ?: ""
    }

    override fun onSearchTextChanged(searchTerm: String) {
        // If minSearchLength were 3, "ab" would only deactivate the bar, while "abc" would
        // activate it and forward the term.
        if (searchTerm.length >= SearchConfig.minSearchLength) {
            searchBarActive = true
            searchHeaderDelegate.onSearchTermChanged(searchTerm)
        } else {
            searchBarActive = false
        }
        // The clear button is shown after any edit, even one below the minimum length.
        clearButton.visible = true
    }

    override fun onSearchCleared() {
        searchHeaderDelegate.onSearchCleared()
        searchBarActive = false
        // The button is hidden only when at most one character remains; after resetSearch the text
        // is already empty, so the length is 0.
        if ((searchInput.text?.length ?: 0) <= 1) {
            clearButton.visible = false
        }
    }

    override fun setInputBarText(searchTerm: String) {
        searchInput.text = searchTerm
        clearButton.visible = true
    }

    override fun focusInput() {
        searchInput.showKeyboard()
    }

    override fun unfocusInput() {
        searchInput.hideKeyboard()
    }

    override fun resetSearch() {
        searchInput.text = ""
        // The text is cleared before onSearchCleared so that its length check sees 0 and hides the
        // clear button.
        onSearchCleared()
        focusInput()
    }

    override fun collapseBar() {
        markLayoutDirty()
    }
}
