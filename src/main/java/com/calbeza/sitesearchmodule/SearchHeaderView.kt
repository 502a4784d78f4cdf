/*
 * Draws the search page header: a hint label above a horizontal bar holding a search icon, the
 * text input and a clear button, over a navy fill with a bottom line. Text changes arrive through
 * the SearchDelegate overrides. Terms at least SearchConfig.minSearchLength long are passed to
 * headerDelegate and tween the line color from espresso to nickel, while shorter terms and
 * clearing fade it back. Height and label position follow the App top inset.
 */
package com.calbeza.sitesearchmodule

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.BitmapView
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LabelView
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
import com.calbeza.sportsbook.App

class SearchHeaderView(
    context: Context,
    private val headerDelegate: SearchHeaderDelegate
) : SearchHeaderBase(context) {
    /**
     * Color of the bottom line, not of the fill; setSearchBarActive animates it.
     */
    private var backgroundBrush: ArgbColor = ThemeColors.espresso
    private var searchBarActive = false
    /**
     * Endpoints of the bottom line, recomputed in updateFrame so it runs from (0, height - 1) to
     * (width, height - 1).
     */
    private val clipMin = Point2(0f, 0f)
    private val clipMax = Point2(0f, 0f)

    private val hintLabel = ContextualView(context).apply {
        autoSizeToTextWidth = true
        autoSizeToTextHeight = true
        paddingLeft = 12f
        textFormat = titleStyle
        onChanged("search", ModuleName.SiteSearchModule)
    }

    /**
     * Receives this header, which is a SearchDelegate through SearchHeaderBase.
     */
    private val searchInput = SearchInputView(context, this)

    private val iconContainer = ValidatedLayout(context)
    private val barContainer = LayoutContainer(context)
    private val searchIcon = BitmapView(context)
    private val clearButton = CloseIcon(context)

    private fun setSearchBarActive(value: Boolean) {
        // Skipping an unchanged state keeps repeated text changes from restarting the color tween.
        if (searchBarActive == value) return

        val (from, to) = when (value) {
            true -> ThemeColors.espresso to ThemeColors.nickel
            else -> ThemeColors.nickel to ThemeColors.espresso
        }

        // Each step interpolates between the chosen colors and invalidates graphics so the line
        // repaints.
        tween({ f -> backgroundBrush = ArgbColor.interpolate(from, to, f); invalidateGraphics() }, { 1f }, { 0f }, 0.2f)
        searchBarActive = value
    }

    override fun createChildren() {
        includeInLayout = false
        percentWidth = WidthFraction.Full.value

        barContainer.layout = horizontalLayout()
        searchIcon.name = "searchmodule/search_green_3.png"
        searchInput.caretColor = ThemeColors.lilac
        clearButton.visible = false
        clearButton.tapHandler = { resetSearch() }

        appendChild(hintLabel)
        iconContainer.appendChild(searchIcon)
        barContainer.appendChild(iconContainer)
        barContainer.appendChild(searchInput)
        barContainer.appendChild(clearButton)

        appendChild(barContainer)

        // Example: a top inset of 24 gives a height of 135 and puts the hint label at y 44.
        App.addObserver(this) {
            this@SearchHeaderView.height = it.topInset + 111f
            hintLabel.y = it.topInset + 20f
        }
    }

    override fun onSearchTextChanged(searchTerm: String) {
        // With a minimum of 2, "a" deactivates the bar without telling the delegate, while "ab"
        // activates it and forwards "ab"; the clear button shows either way.
        if (searchTerm.length >= SearchConfig.minSearchLength) {
            setSearchBarActive(true)
            headerDelegate.onSearchTermChanged(searchTerm)
        } else setSearchBarActive(false)
        clearButton.visible = true
    }

    override fun onLayoutRequested() {
        barContainer.width = width
        barContainer.staticWidth = 44

        iconContainer.height = 50f
        iconContainer.width = 34f

        searchIcon.resizeBitmap(17f, 15f)
        ValidatedLayout.alignOps.centerVertically(barContainer, searchInput)
        searchInput.percentWidth = WidthFraction.Full.value
        searchInput.height = 50f
        searchInput.paddingTop = 5f

        // Places the bar directly under the hint text, at the label's y plus its formatted height.
        barContainer.y = hintLabel.y + hintLabel.formatter.height
        ValidatedLayout.alignOps.alignRight(barContainer, clearButton)
        ValidatedLayout.alignOps.centerVertically(iconContainer, searchIcon)
        ValidatedLayout.alignOps.align(iconContainer, searchIcon)
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) = with(graphics) {
        fillRect(rect, ThemeColors.navy)
        drawLine(backgroundBrush, 2f, clipMin, clipMax)
    }

    override fun updateFrame() {
        super.updateFrame()
        clipMin.y = (height - 1f)
        clipMax.x = (width)
        clipMax.y = (height - 1f)
    }

    override fun onSearchCleared() {
        headerDelegate.onSearchCleared()
        setSearchBarActive(false)

        // Null text counts as 0, so the clear button hides only when at most one character
        // remains.
        if ((searchInput.text?.length ?: 0) <= 1) clearButton.visible = false
    }

    override fun setInputBarText(searchTerm: String) {
        searchInput.text = searchTerm
        clearButton.visible = true
    }

    override fun getSearchBarText() = searchInput.text ?: ""

    override fun focusInput() {
        searchInput.showKeyboard()
    }

    override fun collapseBar() {
        markLayoutDirty()
    }

    override fun unfocusInput() {
        searchInput.hideKeyboard()
    }

    override fun resetSearch() {
        // Clearing the text before onSearchCleared lets its length check see 0 and hide the clear
        // button.
        searchInput.text = ""
        onSearchCleared()
        focusInput()
    }

    companion object {
        val titleStyle: TextStyle by lazy { TextStyle(Typeface.DEFAULT_BOLD, 24f, ThemeColors.ivory, Gravity.Left) }
    }
}
