/*
 * Extends the lateral switcher with one non-interactive title item that can also show a
 * breadcrumb. A topic title containing "|" is split: the part before it goes into a breadcrumb
 * header that is appended as a child, the part after it becomes the item's text, and a flag makes
 * paintGraphics draw a 4-wide forest-coloured line along the bottom edge. showTopic does nothing
 * unless activeItemInstance already holds a SwitcherItemView, and createChildren is what sets it.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.cardstack.SwipeTopics
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer

class BreadcrumbSwitcherView(context: Context) : LateralSwitcher(context) {

    override fun getNeighbourStems(): SwipeTopics {
        return SwipeTopics(null, null, null)
    }

    private var showsBreadcrumb = false

    override fun showTopic(title: String): Boolean {

        // Returns true even when no item exists, so the caller sees success whether or not any
        // text was set.
        val switcherItemView = (activeItemInstance as? SwitcherItemView) ?: return true

        // For example, "Home|Scores" gives the breadcrumb "Home" and the item text "Scores".
        // "A|B|C" uses only A and B. A title without "|" splits into one part and is shown whole.
        val titleParts = title.split("|")

        if(titleParts.size >= 2){
            // A new header is built and appended on every call with a breadcrumb title.
            header = BreadCrumbView(context)
            header.breadCrumbText = titleParts[0]
            header.includeInLayout = false
            header.height = 34f
            header.setTextColor(inplay)
            appendChild(header)

            switcherItemView.text = titleParts[1]

            // Read by paintGraphics. The invalidateGraphics call below requests the repaint that
            // draws the underline.
            showsBreadcrumb = true

            invalidateGraphics()
        }
        else {
            switcherItemView.text = title
        }

        return true
    }

    override fun setY(y: Float) {
        // Shifts the position up by topInset before the base class applies it, so y 100 with
        // topInset 20 becomes 80.
        super.setY(y - topInset)
    }

    /**
     * These points are reused across paints. Start x stays 0, and only the y values and the end x
     * are rewritten each time.
     */
    private var underlineStart = Point2(0f,0f)
    private var underlineEnd = Point2(0f,0f)

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        super.paintGraphics(rect, graphics)

        if(showsBreadcrumb){

            // With a rect 360 wide whose bottom is 34, the line runs from (0,34) to (360,34).
            underlineStart.y = rect.bottom

            underlineEnd.x = rect.width()
            underlineEnd.y = rect.bottom

            graphics.drawLine(ThemeColors.forest, 4f, underlineStart, underlineEnd)
        }
    }

    override fun createChildren() {
        super.createChildren()

        // scoreBoard may be null, hence the safe call.
        cardTitleCont.userInteractionEnabled = false
        scoreBoard?.userInteractionEnabled = false

        attachCardTitle()

        val item = SwitcherItemView(context).apply {
            // The item's height of 34 matches the breadcrumb header's height.
            height = 34f
            cardTitleCont.appendChild(this)
            hideUnderLine = true
            handleSelection()
        }

        activeItemInstance = item
    }
}
