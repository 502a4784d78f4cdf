/*
 * Shows an offer's terms as a popup that fills itself only after data arrives. When its children
 * are created it subscribes to a topic keyed by the offer id. When the subscription completes it
 * takes the first child stem and builds a heading, a scroll area and a shaded container with
 * localized terms and a URL-decoded body. The heading's close button calls the popup's refresh,
 * which unsubscribes the same topic and removes the popup. The app observer added while building
 * sets the scroll height and is removed when the hide animation is read.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.data.SubscribeFlags
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.FitTextView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.LocalizedTextView
import com.calbeza.gen6.ui.PopupComponent
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ScrollContainer
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.TextTruncation
import com.calbeza.gen6.ui.TweenAnimation
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.afterLayoutOnce
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.util.ModuleName
import com.calbeza.sportsbook.App
import java.net.URLDecoder

class OfferTermsPopup(context: Context) : LayoutContainer(context), StemAware, PopupComponent, Refreshable2 {
    private val heading by lazy { HeadingView(context) }
    val scroll by lazy { ScrollContainer(context) }
    private val termsContainer by lazy { TermsContainer(context) }
    val text by lazy { FitTextView(context) }

    /**
     * Must be set before createChildren runs, because the subscription happens there; a null or
     * empty id means no subscription and no content.
     */
    var offerId: String? = null

    companion object {
        val titleFormat by lazy { TextStyle(Typeface.DEFAULT, 15f, ThemeColors.graphite, Gravity.Center, TextTruncation.WrapWord) }
        val captionFormat by lazy { TextStyle(Typeface.DEFAULT, 11f, ThemeColors.stone, Gravity.Left, TextTruncation.WrapWord) }
        val bodyFormat by lazy { TextStyle(Typeface.DEFAULT, 13f, ThemeColors.khaki, Gravity.Left, TextTruncation.WrapWord, lineSpacing = 3f) }
    }

    class HeadingView(context: Context) : ValidatedLayout(context) {
        private var titleText = FitTextView(context)
        private var closeButton = CloseIcon(context)
        var title: String? = null
        var listener: Refreshable2? = null

        override fun createChildren() {
            // Without a title the method returns before anything is added, so the heading gets no
            // height, no text and no close button.
            val titleValue = title ?: return
            height = 62f
            titleText.paddingTop = 21f
            titleText.textFormat = titleFormat
            titleText.percentWidth = WidthFraction.Full.value
            titleText.autoSizeToTextWidth = true
            titleText.autoSizeToTextHeight = true
            titleText.text = titleValue
            appendChild(titleText)

            // The listener is set to the enclosing popup only when a title exists, so this tap
            // dismisses that popup.
            closeButton.tapHandler = {
                listener?.refresh()
            }
            appendChild(closeButton)
        }

        override fun onLayoutRequested() {
            // Centres the title using its measured text width; with width 290 and text 100 wide, x
            // becomes 95.
            titleText.x = (width - titleText.formatter.width) / 2
            // Pins the 45-unit close icon flush to the right edge.
            closeButton.x = width - 45f
        }
    }

    class CloseIcon(context: Context) : ValidatedLayout(context) {
        /**
         * Both lines span 26 to 38 on each axis inside the 45 by 45 icon, giving a 12-unit cross.
         */
        private val firstLineStart = Point2(26f,16f)
        private val firstLineEnd = Point2(38f,28f)

        private val secondLineStart = Point2(38f, 16f)
        private val secondLineEnd = Point2(26f, 28f)

        // Two crossing lines form the close "X"
        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            graphics.drawLine(ThemeColors.cinder, 1f, firstLineStart, firstLineEnd)
            graphics.drawLine(ThemeColors.cinder, 1f, secondLineStart, secondLineEnd)
        }

        override fun createChildren() {
            markLayoutDirty()
            width = 45f
            height = 45f
        }
    }

    class TermsContainer(context: Context) : LayoutContainer(context) {
        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            graphics.fillRect(rect, ThemeColors.smoke)
        }

        override fun createChildren() {
            layout = verticalLayout(top = 9f, horizontalMargin = 11f, bottom = 20f)
            percentWidth = WidthFraction.Full.value
        }
    }

    private fun buildLayout() {
        val s = stem ?: return
        width = 310f
        // The block passed to afterLayoutOnce aligns this popup within its parent and then places
        // it 20 units from the top.
        layout = afterLayoutOnce(verticalLayout(horizontalMargin = 10f, bottom = 10f)) {
            parent?.let {
                ValidatedLayout.alignOps.align(it, this)
                y = 20f
            }
        }
        markLayoutDirty()

        termsContainer.percentWidth = WidthFraction.Full.value

        // The title arrives URL-encoded and is decoded as UTF-8 before the heading shows it.
        s.data.get(HashedValue.title)?.let { title ->
            heading.title = URLDecoder.decode(title, "UTF-8")
            heading.listener = this
        }

        heading.percentWidth = WidthFraction.Full.value
        appendChild(heading)

        // Taller scroll area on larger screens
        App.addObserver(this) { app ->
            scroll.height = if (app.heightDp < 600f) 400f else 500f
        }

        scroll.percentWidth = WidthFraction.Full.value
        appendChild(scroll)

        val termsText = LocalizedTextView(context)
        termsText.textFormat = captionFormat
        termsText.percentWidth = WidthFraction.Full.value
        termsText.autoSizeToTextHeight = true
        termsText.onChanged("terms", ModuleName.MembersMenuModule)
        termsContainer.appendChild(termsText)

        s.data.get(HashedValue.body)?.let { t ->
            val description = FitTextView(context)
            description.autoSizeToTextHeight = true
            // Uses the 310-unit width set above, so the body text is 265 wide.
            description.width = (width - 45)
            description.paddingTop = 10f
            description.textFormat = bodyFormat
            description.text = URLDecoder.decode(t, "UTF-8")
            termsContainer.appendChild(description)
        }

        scroll.appendChild(termsContainer)
    }

    override fun refresh() {
        // Builds the same topic string that createChildren subscribed with; a null id gives
        // "#TERMS-#".
        DataRegistry.dispatcher.unsubscribe("#TERMS-${offerId ?: ""}#")
        PopupManager.removePopup(this)
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.drawBorderedRoundRect(rect, ThemeColors.transparent, ThemeColors.silver, 2f)
    }

    /**
     * Runs when the subscription finishes: it reports a missing stem and stops, and it builds
     * nothing when the stem has no children.
     */
    private fun subscriptionComplete(topic: String) {
        val stemProvider = DataRegistry.stemStore.getStem(topic)
        if (stemProvider == null) {
            ErrorReporter.trace("Unable to retrieve the stem from the treeLookUp for the offer terms popup on topic $topic")
            return
        }
        if (stemProvider.children.size > 0) {
            stem = stemProvider.children[0]
            buildLayout()
        }
    }

    override fun createChildren() {
        offerId?.let { id ->
            if (id.isNotEmpty()) {
                // A custom endpoint is subscribed with standard query parameters suppressed;
                // otherwise a default terms URL is built from the offer id.
                endpoint?.let {
                    DataRegistry.dispatcher.subscribe("#TERMS-${offerId ?: ""}#", SubscribeFlags.SUPPRESS_STANDARD_QS_PARAMS, it, ::subscriptionComplete)
                } ?: run {
                    DataRegistry.dispatcher.subscribe("#TERMS-${offerId ?: ""}#",
                        endpoint = "/offersapi/terms/?productid=$offerId&",
                        handler = ::subscriptionComplete)
                }
            }
        }
    }

    override var stem: Stem? = null

    var endpoint: String? = null

    /**
     * Reading this removes the app observer registered in buildLayout, then returns
     * PopupComponent's default animation.
     */
    override val hideAnimation: TweenAnimation
        get() {
            App.removeObserver(this)
            return super<PopupComponent>.hideAnimation
        }
}
