package com.calbeza.sitesearchmodule.legacy

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.sitesearchmodule.AbstractSearchResultsView
import com.calbeza.sitesearchmodule.SearchSubmitListener

/**
 * Legacy container for displaying search results in a list.
 *
 * Extends the base search results view and provides functionality to
 * display a heading and populate search results dynamically.
 *
 * @param context The Android context.
 * @param delegate Delegate notified when a result is selected.
 */
open class SearchResultsPanel(
    context: Context,
    private val delegate: SearchSubmitListener
) : AbstractSearchResultsView(context) {

    /**
     * populateResults reads this list, so assign it before calling that method.
     */
    var searchResults: MutableList<String> = mutableListOf()

    override var heading: ValidatedLayout? = null

    private lateinit var pointFrom: Point2
    private lateinit var pointTo: Point2

    /**
     * Created on first use, so one container is reused across every populateResults call.
     */
    private val searchContainer by lazy { LayoutContainer(context) }

    override fun releaseResources() {
    }

    /**
     * Rebuilds the results container with one item per search result.
     */
    fun populateResults() {
        // Detaching first means re-appending leaves the container attached only once, as the last
        // child after the heading.
        searchContainer.detach()
        searchContainer.clearChildren()
        searchContainer.layout = verticalLayout(spacing = 10f, horizontalMargin = 12f)
        searchContainer.percentWidth = WidthFraction.Full.value
        appendChild(searchContainer)
        for (searchTerm in searchResults) {
            // The panel is the items' ResultSelectionListener. Taps come back through
            // onResultSelected and go on to the submit delegate.
            val searchItem = SearchResultItem(
                context = context,
                resultName = searchTerm,
                delegate = this
            )
            searchContainer.appendChild(searchItem)
        }
    }

    /**
     * Initializes the main container layout and adds the heading if set.
     */
    override fun createChildren() {
        layout = verticalLayout(1f)
        // The heading is read only here, so it must be set before createChildren runs.
        heading?.let {
            it.percentWidth = WidthFraction.Full.value
            appendChild(it)
        }
    }

    /**
     * Updates the frame dimensions and positions the drawing points.
     */
    final override fun updateFrame() {
        // The divider sits at a fixed y of 45 across the full width. Both points are lateinit and
        // must be set before paintGraphics runs.
        pointFrom = Point2(0f, 45f)
        pointTo = Point2(width, 45f)
        super.updateFrame()
    }

    /**
     * Paints the background and divider line at the heading position.
     */
    final override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.graphite)
        graphics.drawLine(ThemeColors.gunmetal, 1f, pointFrom, pointTo)
    }

    /**
     * Handles result selection by notifying the delegate.
     *
     * @param resultName The name of the selected result.
     */
    final override fun onResultSelected(resultName: String) {
        delegate.onSearchSubmitted(resultName)
    }
}
