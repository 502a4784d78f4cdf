/*
 * Renders one offer row: a vertical content column holding a bold label bound to the offer's stem,
 * with a silver divider along the row's bottom edge. The view also listens to that stem for
 * attribute updates. Each property required by the abstract parent is backed by a private field.
 * The stem setter moves the delegate registration from the old stem to the new one. statusChanged
 * is set when the first layout completes and whenever an update carries a status key. Taps on the
 * label and detaching the view are forwarded to the MembersMenuListener delegate.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.ui.afterLayoutOnce
import com.calbeza.sportsbook.App
import app.theme.ThemeColors

class OfferView(context: Context) : AbstractOfferView(context) {

    private var _delegate: MembersMenuListener? = null

    override var delegate: MembersMenuListener?
        get() = _delegate
        set(value) {
            _delegate = value
        }

    private var _title = OffersTextView(context)

    override var title: OffersTextView
        get() = _title
        set(value) {
            _title = value
        }

    private var _titleContainer = LayoutContainer(context)

    override var titleContainer: LayoutContainer
        get() = _titleContainer
        set(value) {
            _titleContainer = value
        }

    /**
     * Holds titleContainer's width as read in the layout callback set in createChildren.
     */
    private var titleWidth = 0.0f

    private var _statusChanged = false

    override var statusChanged: Boolean
        get() = _statusChanged
        set(value) {
            _statusChanged = value
        }

    private var _stem: Stem? = null

    override var stem: Stem?
        get() = _stem
        set(value) {
            // Assigning the same stem returns at once, so its delegate registration is not removed
            // and added again.
            if (value == _stem) return

            // Unregistering from the previous stem stops its attribute updates from reaching this
            // view after a switch.
            _stem?.removeDelegate(this)

            value?.addDelegate(this)
            _stem = value
        }

    private var _subHeading = OffersTextView3(context)

    override var subHeading: OffersTextView3
        get() = _subHeading
        set(value) {
            _subHeading = value
        }

    private var _offerDesc = OffersTextView3(context)

    override var offerDesc: OffersTextView3
        get() = _offerDesc
        set(value) {
            _offerDesc = value
        }

    private var _termsText = OffersTextView3(context)

    override var termsText: OffersTextView3
        get() = _termsText
        set(value) {
            _termsText = value
        }

    private val contentContainer = LayoutContainer(context)

    private val stemView = MembersMenuBoldLabel(context)

    override fun createChildren() {

        // The block runs after layout, when titleContainer has a measured width to read, and then
        // flags the status as changed.
        layout = afterLayoutOnce(verticalLayout(15f, 10f, 10f, 10f)) {

            titleWidth = titleContainer.width
            statusChanged = true
        }

    }

    override fun paintGraphics(rect : ScaledRectF, graphics : ShapeRenderer) {
        // Draws a 1f line from x 0 to the screen width at y equal to the rect's height, which is
        // the row's bottom edge.
        graphics.drawLine(ThemeColors.silver,1f,Point2(0f, rect.height()),Point2(App.screenWidth, rect.height()))
    }

    override fun onCreateChildren() {
        // Without a stem, no content is built.
        val stem = stem ?: return

        // updateStatus and buildContent run before contentContainer is appended to the view.
        updateStatus()
        buildContent()

        contentContainer.layout = verticalLayout(5f)
        contentContainer.percentWidth = WidthFraction.Full.value
        appendChild(contentContainer)

        stemView.stem = stem
        // A tap does nothing while no delegate is set.
        stemView.tapHandler = { _ -> delegate?.onSecondaryClick() }
        contentContainer.appendChild(stemView)
    }

    override fun onAttributesSet(stem: Stem, updateData: AttributeSet) {
        // Only updates that carry statusKey set the flag. The flag is never cleared here.
        if (updateData.getString(HashedValue.statusKey) != null) {
            statusChanged = true
        }
    }

    override fun detach() {
        // super.detach runs first, and the delegate is told the offer was removed afterwards.
        super.detach()
        delegate?.onOfferRemoved()
    }

}
