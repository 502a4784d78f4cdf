/*
 * An offer view for one stem that registers itself as that stem's delegate, so attribute updates
 * reach onAttributesSet. A status update sets statusChanged, and only a real change of that flag
 * calls markNeedsCreate. createChildren installs a vertical layout whose one-time post-layout
 * callback records the title container width and sets statusChanged. onCreateChildren runs
 * updateStatus every time but appends the data container and status view only once, guarded by
 * layoutBuilt.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.ui.afterLayoutOnce
import com.calbeza.sportsbook.App
import app.theme.ThemeColors

class StemSummaryItem(context: Context) : AbstractOfferView(context), TitleContainer {

    override var statusChanged: Boolean = false
        set(value) {
            // Setting the same value twice does not request another create pass.
            if (field != value) {
                field = value
                markNeedsCreate()
            }
        }
    override var titleContainer: LayoutContainer = LayoutContainer(context)
    override var titleContainerWidth: Float = 0f
    override var delegate: MembersMenuListener? = null
    private val dataContainer = LayoutContainer(context)
    override var stem : Stem? = null
        set(value) {
            // Returning early on an unchanged stem avoids removing and re-adding the same
            // delegate.
            if (field == value) return
            field?.removeDelegate(this)
            value?.addDelegate(this)
            field = value
        }

    private var layoutBuilt = false

    override var title = OffersTextView(context)

    override var subHeading = OffersTextView3(context)

    override var offerDesc = OffersTextView3(context)

    override var termsText = OffersTextView3(context)

    override fun onAttributesSet(stem: Stem, updateData: AttributeSet) {
        // Any non-null status in the update counts, even if it equals the current status.
        if (updateData.getString(HashedValue.statusKey) != null) {
            statusChanged = true
        }
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        // Draws a 1-unit silver line at the bottom edge, spanning the full screen width rather
        // than the rect width.
        graphics.drawLine(ThemeColors.silver, 1f, Point2(0f, rect.height()), Point2(App.screenWidth, rect.height()))
    }

    override fun applyTitleLayout() {
        delegate?.onStemUpdated()
    }

    override fun createTitle() {
        val title = LabelRow(context)
        stem?.let { stem ->
            val titles = HashedValue.titleOf(stem.data)
            title.text = titles ?: ""
            title.percentWidth = 1f
            appendChild(title)

            // This is called only when a stem exists, after the label row is appended.
            notifyPather()
        }
    }

    override fun onCreateChildren() {
        updateStatus()
        // Without a stem nothing is built, and layoutBuilt stays false so a later pass can build.
        val stem = this.stem ?: return
        if (!layoutBuilt) {
            buildContent()

            dataContainer.layout = verticalLayout(5f, 5f)
            dataContainer.percentWidth = WidthFraction.Full.value
            appendChild(dataContainer)

            val terms = StatusView(context)
            terms.percentWidth = WidthFraction.Third.value
            terms.tapHandler = {
                val url = HashedValue.b(stem.data)
                TermsLinkHandler.open(url ?: "")
            }
            terms.stem = stem
            dataContainer.appendChild(terms)

            layoutBuilt = true
        }
    }

    override fun createChildren() {
        // The callback runs once after the first layout, when titleContainer has a measured width.
        layout = afterLayoutOnce(verticalLayout(15f, 10f, 10f, 10f)) {
            titleContainerWidth = titleContainer.width
            statusChanged = true
        }
    }

    /**
     * The lazy holders create each TextStyle on its first access only.
     */
    companion object STYLES {

        private val TITLE_STYLE_LAZY   = lazy { TextStyle(typeface = Typeface.DEFAULT_BOLD, color = ThemeColors.abyss, fontSize = 12f, alignment = Gravity.Center, lineSpacing = 1.5f) }
        private val OFFER_STYLE_LAZY = lazy { TextStyle(typeface = Typeface.DEFAULT, color = ThemeColors.charcoal, fontSize = 12f, alignment = Gravity.Center, lineSpacing = 1.5f) }


        val titleStyle: TextStyle by TITLE_STYLE_LAZY
        val offerStyle: TextStyle by OFFER_STYLE_LAZY
    }
}
