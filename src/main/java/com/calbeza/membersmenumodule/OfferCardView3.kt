/*
 * Builds a card from one Stem's data: a bold title row, a description whose placeholders are
 * filled from stem values, a progress row (bar, current value "of" amount, expiry text), and a
 * tappable terms block that can open a terms popup. createChildren only builds anything once stem
 * is set, and ends by calling updateLayoutState. That method reads three flags from the stem and
 * decides whether the progress row, the claim widget, or neither is in the child list, showing the
 * close icon only alongside the claim widget. The close icon stays out of the layout pass and is
 * pinned top-right in onLayoutRequested, and paintGraphics draws a bottom divider.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemTextView
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.TextTruncation
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.flowLayoutRowMaxHeight
import com.calbeza.gen6.ui.horizontalLayout
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.util.CurrencyFormat
import com.calbeza.gen6.util.ModuleName
import com.calbeza.sportsbook.App

class OfferCardView3(context: Context) : AbstractOfferView(context) {
    private val offerDescContainer = LayoutContainer(context)
    /**
     * Built once in createChildren and then moved in and out of the child list by
     * updateLayoutState, so the same instance and its children are reused across state changes.
     */
    private val progressContainer = LayoutContainer(context)
    override var delegate: MembersMenuListener? = null
    /**
     * Gets its stem at the end of createChildren and is attached only in the else branch of
     * updateLayoutState.
     */
    private val claimWidget = OfferCompletedView2(context)
    override var stem: Stem? = null
    override var subHeading: OffersTextView3 = MultiOfferTextView(context)
    override var offerDesc: OffersTextView3 = StyledOffersTextView(context)
    override var termsText: OffersTextView3 = MultiOfferTextView(context)
    override var title: OffersTextView = SplitOffersTextView(context)
    override var titleContainer = LayoutContainer(context)
    override var statusChanged = false
    /**
     * Starts hidden, because CrossIconView.createChildren sets visible to false, and is shown only
     * when the claim widget is attached.
     */
    private val closeIcon = CrossIconView(context)

    /**
     * Each flag is true only when the stem value is exactly the string "1", so a null stem or a
     * missing key counts as false. For example, showClaim "1", claimed "1" and inPlay "1" falls
     * through to the else branch and shows the claim widget, while inPlay "0" with the same other
     * flags shows the progress row. The insert indices follow the child order from createChildren:
     * close icon, title, description, progress, terms.
     */
    private fun updateLayoutState() {
        val showClaim = stem?.data?.getString(HashedValue.showClaimKey()) == "1"
        val claimed = stem?.data?.getString(HashedValue.claimedKey()) == "1"
        val inPlay = stem?.data?.getString(HashedValue.inPlayKey()) == "1"
        when {
            !showClaim -> {
                closeIcon.visible = false
                claimWidget.detach()
                progressContainer.detach()
            }
            claimed && !inPlay -> {
                closeIcon.visible = false
                claimWidget.detach()
                insertChild(progressContainer, 3)
            }
            else -> {
                closeIcon.visible = true
                progressContainer.detach()
                insertChild(claimWidget, 4)
            }
        }
        // Children or icon visibility may have changed in any branch, so a new layout pass is
        // requested every time.
        scheduleLayout()
    }

    override fun createChildren()
    {
        // Without a stem nothing is built. The lambdas below capture s, so they keep reading this
        // stem even if the stem property is reassigned later.
        val s = stem ?: return
        val fullwidth = WidthFraction.Full.value
        layout = verticalLayout(top = 15F, horizontalMargin = 10F, bottom = 10F)
        percentWidth = fullwidth
        closeIcon.apply {
            // Kept out of the vertical stack so it takes no row; onLayoutRequested places it by
            // hand.
            includeInLayout = false
            // Hides the offer on the server first, then removes this whole card from its parent.
            tapHandler = { Navigator.hideOffer(type = "RAF"); this@OfferCardView3.detach() }
        }
        appendChild(closeIcon)
        titleContainer.apply {
            layout = flowLayoutRowMaxHeight(rowGap = 2F, bottom = 10F)
            percentWidth = fullwidth
            title.apply {
                stem = s
                (this as? SplitOffersTextView)?.offerTextOrder = OfferDetailField.Title.orderId
                additionalTextAttribute = HashedValue.hash()
                textFormat = TextStyle(
                        Typeface.DEFAULT_BOLD,
                        14F,
                        ThemeColors.dusk,
                        Gravity.Left,
                        TextTruncation.WrapWord)
                autoSizeToTextHeight = true
                autoSizeToTextWidth = true
            }
            appendChild(title)
        }
        appendChild(titleContainer)
        offerDescContainer.apply {
            layout = verticalLayout(bottom = 6F)
            percentWidth = fullwidth
            // The container height is fixed here, while offerDesc sizes itself to its text height.
            height = 12F
            offerDesc.apply {
                stem = s
                textFormat = TextStyle(Typeface.DEFAULT, 12F, ThemeColors.stone, Gravity.Left, TextTruncation.WrapWord, 4F)
                (offerDesc as? StyledOffersTextView)?.offerTextOrder = OfferDetailField.Description.orderId
                // amount is only read when value exists, so value is non-null whenever amount is.
                // When both exist, both placeholders get formatted currency. Otherwise only
                // [VALUE] is removed and [AMOUNT] stays in the text, e.g. "Bet [AMOUNT] get
                // [VALUE]" with no amount becomes "Bet [AMOUNT] get ".
                transformBy = { text ->
                            val value = s.data.getString(HashedValue.valueKey())
                            val amount = if (value != null) {
                                s.data.getString(HashedValue.amountKey())
                            } else null
                            amount ?.let {
                                text.replace("[VALUE]", CurrencyFormat.format(value!!))
                                  .replace("[AMOUNT]", CurrencyFormat.format(amount))
                            } ?: text.replace("[VALUE]", "")
                        }
                percentWidth = fullwidth
                autoSizeToTextHeight = true
            }
            appendChild(offerDesc)
        }
        appendChild(offerDescContainer)
        progressContainer.apply {
            layout = horizontalLayout(spacing = 11F, verticalGap = 10F, horizontalMargin = 15F)
            percentWidth = 1F
            // The bar reads the current value against the amount key, the same total that
            // middleSentence prints.
            val progressBar = FormatSpan(context)
            progressBar.apply {
                stem = s
                currValAttribute = HashedValue.currentValueKey()
                fullValAttribute = HashedValue.amountKey()
            }
            appendChild(progressBar)
            val time = LayoutContainer(context)
            time.apply {
                layout = verticalLayout(spacing = 1F)
                percentWidth = fullwidth
                // The time column adds itself to progressContainer first and fills its own
                // children afterwards.
                progressContainer.appendChild(this)
                val progressTitle = OrderedOffersTextView(context)
                progressTitle.apply {
                        offerTextOrder = OfferDetailField.circleProgressTitle.orderId
                        stem = s
                        textFormat = TextStyle(
                                Typeface.DEFAULT,
                                11F,
                                ThemeColors.stone,
                                Gravity.Left
                        )
                        autoSizeToTextWidth = true
                        autoSizeToTextHeight = true
                }
                val progressDescription = LayoutContainer(context)
                progressDescription.apply {
                        layout = horizontalLayout(spacing = 1F)
                        percentWidth = fullwidth
                        appendChild(progressTitle)
                        val currValue = StemTextView(context)
                        currValue.apply {
                                stemAttributeName = HashedValue.currentValueKey()
                                // The incoming text is ignored, and the formatted current value is
                                // always shown. A missing key is formatted from an empty string.
                                transformBy = {
                                CurrencyFormat.format(s.data.getString(HashedValue.currentValueKey())
                                        ?: "")
                            }
                                stem = s
                                textFormat = TextStyle(Typeface.DEFAULT_BOLD, 11F, ThemeColors.gunmetal, Gravity.Center)
                                autoSizeToTextHeight = true
                                autoSizeToTextWidth = true
                        }
                        appendChild(currValue)
                        val middleSentence = ContextualView(context)
                        middleSentence.apply {
                                textFormat = TextStyle(Typeface.DEFAULT, 11F, ThemeColors.stone, Gravity.Left)
                                autoSizeToTextHeight = true
                                autoSizeToTextWidth = true
                                // The callback wraps the text it receives in spaces and appends
                                // the formatted amount. Receiving "of" with an amount of "20"
                                // gives " of ", then the formatted 20, then a trailing space,
                                // which keeps it apart from the bold value to its left.
                                onChangedWithTransform("of", ModuleName.MembersMenuModule) {
                                " $it ${CurrencyFormat.format(s.data.getString(HashedValue.amountKey())
                                        ?: "") } "
                            }
                        }
                        appendChild(middleSentence)
                }
                val expiryText: OrderedOffersTextView = OrderedOffersTextView(context)
                expiryText.apply {
                    offerTextOrder = OfferDetailField.circleProgressExpiry.orderId
                    stem = s
                    // [DATETIME] is replaced with the stem's date and time string, or removed when
                    // that key is missing.
                    transformBy = {
                        it.replace(
                            "[DATETIME]",
                            s.data.getString(HashedValue.dateTimeKey()) ?: ""
                        )
                    }
                    textFormat = TextStyle(Typeface.DEFAULT, 11F, ThemeColors.stone, Gravity.Left)
                    autoSizeToTextHeight = true
                    autoSizeToTextWidth = true
                }
                appendChild(progressTitle)
                appendChild(progressDescription)
                appendChild(expiryText)
            }
        }
        appendChild(progressContainer)
        val termsAndConditions: LayoutContainer = LayoutContainer(context)
        termsAndConditions.apply {
            layout = verticalLayout(spacing = 4F, top = 3F, bottom = 4F)
            percentWidth = fullwidth
            // The tap does nothing unless the stem holds a referral offer id. When it does, a
            // terms popup for that id is queued with the fixed referee endpoint.
            tapHandler = {
                val refId = s.data.getString(HashedValue.referralOfferIdKey())
                if (refId != null) {
                    // Inside this apply, this is the terms container, so the card's own context is
                    // named explicitly.
                    val popup = OfferTermsPopup(this@OfferCardView3.context)
                    popup.offerId = refId
                    popup.endpoint = "/uireferafriendapi/terms?type=referee"
                    PopupManager.addPopup(popup)
                }
            }
            val validity = MultiOfferTextView(context).apply {
                stem = s
                offerTextOrder = OfferDetailField.ClaimBy.orderId
                // Uses the same date and time key as expiryText, so both lines show the same
                // value.
                transformBy = {
                    it.replace("[DATETIME]",
                                s.data.getString(HashedValue.dateTimeKey()) ?: "")
                }
                autoSizeToTextHeight = true
                autoSizeToTextWidth = true
                textFormat = TextStyle(
                        Typeface.DEFAULT,
                        10F,
                        ThemeColors.stone,
                        Gravity.Left)
            }
            termsText.apply {
                stem = s
                (this as? MultiOfferTextView)?.offerTextOrder = OfferDetailField.Terms.orderId
                textFormat = TextStyle(Typeface.DEFAULT, 10F, ThemeColors.abyss, Gravity.Left)
                autoSizeToTextHeight = true
                autoSizeToTextWidth = true
            }
            appendChild(validity)
            appendChild(termsText)
        }
        appendChild(termsAndConditions)
        // Set before updateLayoutState, which may attach the widget straight away.
        claimWidget.stem = s
        // Runs after every append, so the child positions that its insert indices assume already
        // exist.
        updateLayoutState()
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        // The line runs along the card's bottom edge from x 0 to the full screen width, not to the
        // card's own width.
        graphics.drawLine(
                ThemeColors.silver,
                1F,
                Point2(0F, rect.height()),
                Point2(App.screenWidth, rect.height()))
    }

    override fun onLayoutRequested() {
        super.onLayoutRequested()
        // After super has laid out the children, the icon is pinned to the top-right corner. For
        // example, a 360-wide card with a 45-wide icon gives x 315.
        closeIcon.y = 0F
        closeIcon.x = width - closeIcon.width
    }

    /**
     * A 45 by 45 tap target that draws an X from two 12-unit diagonals near its centre.
     */
    class CrossIconView(context: Context): ValidatedLayout(context) {
        private val firstStart = Point2(17F, 17F)
        private val firstEnd = Point2(29F, 29F)
        private val secondStart = Point2(17F, 29F)
        private val secondEnd = Point2(29F, 17F)

        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            graphics.drawLine(ThemeColors.cinder, 1F, firstStart, firstEnd)
            graphics.drawLine(ThemeColors.cinder, 1F, secondStart, secondEnd)
        }

        override fun createChildren() {
            markTransparent()
            // Stays hidden until updateLayoutState makes it visible.
            visible = false
            width = 45F
            height = 45F
        }
    }
}
