/*
 * Shows a stem's status text in a bordered rounded box and watches the stem for status updates.
 * The stem setter moves delegate registration from the old stem to the new one, so attribute
 * updates arrive in onAttributesSet. An update that carries a status sets a flag and requests a
 * new create pass. In that pass a status of Complete or Expired calls onStemRefresh, and layout
 * widens the box to fit the label text.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.verticalLayout
import app.theme.ThemeColors

internal class StatusView(context: Context)
    : LayoutContainer(context), StemAware {
    override fun onAttributesSet(stem: Stem, updateData: AttributeSet) {
        if(updateData.getString(HashedValue.status()) != null) {
            setStatusChanged(true)
        }
    }

    override var stem: Stem? = null
        /**
         * Assigning the same stem again does nothing, so it does not add a second registration.
         * The old stem loses this delegate before the new one gains it.
         */
        set (value) {
            if (field == value) return
            field?.removeDelegate(this)
            field = value
            field?.addDelegate(this)
        }

    /**
     * Starts as true so the first create pass checks the status even without an update.
     */
    private var statusChanged : Boolean = true

    /**
     * Requests a create pass only when the value really changes, so several status updates before
     * that pass cause a single request.
     */
    private fun setStatusChanged(value: Boolean) {
        if (statusChanged != value) {
            statusChanged = value
            markNeedsCreate()
        }
    }

    private val statusLabel = LabelView(context)

    /**
     * Each of these overrides forwards to StemAware's own implementation through super<StemAware>.
     */
    override fun onStemAdded(stem: Stem, insertStem: Stem) = super<StemAware>.onStemAdded(stem, insertStem)

    override fun onStemRemoved(stem: Stem) =  super<StemAware>.onStemRemoved(stem)

    override fun onStemRefresh() = super<StemAware>.onStemRefresh()

    override fun onDetachStem() = super<StemAware>.onDetachStem()

    override fun onStemCleared() = super<StemAware>.onStemCleared()

    override fun createChildren() {
        markTransparent()
        // Without a stem nothing is built or sized. A missing status text gives an empty label.
        stem?.let {
            layout = verticalLayout()
            height = 35f
            width = 115f

            statusLabel.text = it.data.getString(HashedValue.statusText()) ?: ""
            statusLabel.textFormat = StemSummaryItem.titleStyle
            statusLabel.height = 35f
            statusLabel.width = width
            appendChild(statusLabel)
        }
    }

    override fun onCreateChildren() {
        if(stem == null) return

        if (statusChanged) {
            // Clearing the flag goes through the setter, so it also requests another create pass;
            // that pass finds the flag false and stops.
            setStatusChanged(false)
            val statVal = stem!!.data.getString(HashedValue.status())
            statVal?.let {
                val statusenum = SubscriptionStatus2.lookup(it)
                if (SubscriptionStatus2.Complete == statusenum || SubscriptionStatus2.Expired == statusenum) {
                    onStemRefresh()
                }
            }
        }
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.drawRoundRectWithBorder(rect, ThemeColors.cloud, ThemeColors.abyss, 1f, 2f)
    }

    override fun onLayoutRequested() {
        super.onLayoutRequested()

        // The box is the label's measured text width plus 33, but at least 100. Text 50 wide gives
        // 100 and text 90 wide gives 123; the label is then stretched to the box width.
        val measuredWidth = statusLabel.formatter.width + 33f

        val minWidth = 100f
        val finalWidth = if (measuredWidth > minWidth) measuredWidth else minWidth

        width = finalWidth.toFloat()

        statusLabel.width = width

    }
}
