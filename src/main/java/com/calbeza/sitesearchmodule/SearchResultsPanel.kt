/*
 * Lists search results as a vertical stack of rows below an optional heading and a thin separator
 * line. The caller fills searchResults and then calls rebuildResults, which rebuilds the rows
 * inside one reused inner container. Each row is given this panel as its listener, and a selected
 * name is passed on to the SearchSubmitListener as a submitted search.
 */
package com.calbeza.sitesearchmodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.ui.Bounds
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.verticalLayout

open class SearchResultsPanel(context: Context, private val delegate: SearchSubmitListener) : AbstractSearchResultsView(context) {

    /**
     * Must be assigned before createChildren runs; if it is still null then, no heading is added.
     */
    override var heading: ValidatedLayout? = null

    /**
     * Assigned only in updateFrame, so paintGraphics throws if it runs before the first
     * updateFrame.
     */
    private lateinit var pointFrom: Point2
    private lateinit var pointTo: Point2

    /**
     * Created once on first use; every rebuild reuses the same container.
     */
    private val searchContainer by lazy(SearchContainerFactory(context))

    //datasource
    var searchResults: MutableList<String> = ArrayList()

    private class SearchContainerFactory(private val context: Context) : () -> LayoutContainer{
        override fun invoke(): LayoutContainer {
            return LayoutContainer(context)
        }
    }

    final override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.background)
        graphics.drawLine(ThemeColors.aluminum, 1.0f, pointFrom, pointTo)
    }

    /**
     * Rows call this, so tapping a result behaves like submitting that text as a search.
     */
    final override fun onResultSelected(resultName: String) {
        delegate.onSearchSubmitted(resultName)
    }

    override fun createChildren() {
        layout = verticalLayout(spacing = 9.0f)

        heading?.let {
            it.percentWidth = WidthFraction.Full.value
            appendChild(it)
        }
    }

    final override fun updateFrame() {
        // The separator sits at y 54 and is recomputed every frame, so it always spans the current
        // width.
        pointFrom = Point2(0.0f, 54.0f)
        pointTo = Point2(width, 54.0f)
        super.updateFrame()
    }

    override fun releaseResources() {

    }

    /**
     * Detaching and re-appending moves the container after the heading; it is then emptied and
     * refilled with one row per entry, so an empty list leaves no rows and duplicate names give
     * duplicate rows.
     */
    fun rebuildResults() {
        searchContainer.detach()
        searchContainer.let {
            it.layout = verticalLayout(10.0f, 19.0f, 12.0f)
            it.percentWidth = WidthFraction.Full.value
            appendChild(it)

            it.clearChildren()
            searchResults.forEach { result ->
                it.appendChild(SearchResultView(context, result, this))
            }
        }
    }
}
