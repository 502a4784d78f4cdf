/*
 * Builds a members-menu card for a refer-a-friend offer from a stem and switches which parts show
 * as referral progress changes. createChildren gives every child the stem, styles the text views,
 * appends them in order and ends with updateOfferState. Later attribute updates that carry the
 * current or target value call updateOfferState again. That method turns current/target into a
 * SubscriptionStatus held in offerState. applyOfferState then shows or hides groups of children
 * and schedules a layout.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.TextTruncation
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.flowLayoutRowMaxHeight
import com.calbeza.gen6.ui.horizontalLayout
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.sportsbook.App

class ReferralOfferView(context: Context) : AbstractOfferView(context) {

    override var statusChanged : Boolean = false
    /**
     * Stays null until a ratio first maps to a state, and until then no visibility group is
     * applied.
     */
    private var offerState: SubscriptionStatus? = null

    override var delegate: MembersMenuListener? = null
    override var stem: Stem? = null

    override var subHeading: OffersTextView3 = StyledOffersTextView(context)
    override var offerDesc: OffersTextView3 = MultiOfferTextView(context)
    override var termsText: OffersTextView3 = StyledOffersTextView(context)
    override var title: OffersTextView = SplitOffersTextView(context)
    override var titleContainer = LayoutContainer(context)

    private val image = ReferAFriendItem(context)
    private val subHeadingContainer = LayoutContainer(context)
    private val offerDescContainer = LayoutContainer(context)
    private val referralsText: OffersTextView3 = MultiOfferTextView(context)
    private val termsContainer = LayoutContainer(context)
    private val progressBar = MembersMenuItem2(context)
    private val counter = OfferCompletedView(context)
    private val codeContainer = LayoutContainer(context)

    companion object {
        val titleStyle = TextStyle(Typeface.DEFAULT_BOLD, 14f, ThemeColors.dusk, Gravity.Left, TextTruncation.WrapWord, 4f)
        val descriptionStyle = TextStyle(Typeface.DEFAULT, 12f, ThemeColors.stone, Gravity.Left, TextTruncation.WrapWord)
        val termsStyle = TextStyle(Typeface.DEFAULT, 11f, ThemeColors.abyss, Gravity.Left)
        val subHeadingStyle = TextStyle(Typeface.DEFAULT_BOLD, 13f, ThemeColors.tide, Gravity.Left)
    }

    private fun updateOfferState() {
        val current = stem?.data?.getString(HashedValue.currentValueKey())?.toDouble() ?: 0.0
        val target = stem?.data?.getString(HashedValue.targetValueKey())?.toDouble() ?: 0.0
        // A negative target returns here and leaves the current visibility as it is.
        if(target < 0) return
        // For example, 0/5 gives 0.0 (inactive), 3/5 gives 0.6 (active) and 5/5 or 7/5 gives 1.0
        // or more (completed). With a target of 0, 0/0 is NaN and matches no branch, while 3/0 is
        // Infinity and counts as completed.
        val ratio = current / target
        // a ratio that matches no state keeps the previous one
        if (ratio == 0.0) {
            offerState = SubscriptionStatus.inactive
        } else if (ratio > 0.0 && ratio < 1.0) {
            offerState = SubscriptionStatus.active
        } else if(ratio > 0.0 && ratio >= 1.0){
            offerState = SubscriptionStatus.completed
        }
        // When no branch matched, the earlier state is applied again. If there was none, nothing
        // changes.
        offerState?.let { applyOfferState(it) }
    }

    override fun onAttributesSet(stem: Stem, updateData: AttributeSet) {
        // The update only decides whether to refresh. The values are then read from this view's
        // stem data, not from updateData.
        if(updateData.getString(HashedValue.currentValueKey()) == null && updateData.getString(HashedValue.targetValueKey()) == null)
            return
        updateOfferState()
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        val line = ThemeColors.silver
        // The bottom border spans App.screenWidth, not the width of this view's rect.
        graphics.drawLine(line, 1f, Point2(0f, rect.height()), Point2(App.screenWidth, rect.height()))
    }

    private fun configureTextItem(textItem: OffersTextView3, stem: Stem, order: ReferralItem, width: Float, style: TextStyle) {
        textItem.stem = stem
        (textItem as? StyledOffersTextView)?.offerTextOrder = order.order
        textItem.percentWidth = width
        textItem.autoSizeToTextHeight = true
        textItem.textFormat = style
    }

    private fun setGroupVisible(layoutElements: ArrayList<ValidatedLayout>, visible: Boolean) {
        // Both flags are set together, so each element is either shown and laid out or neither.
        layoutElements.forEach { it.visible = visible; it.includeInLayout = visible }
    }

    private fun applyOfferState(status: SubscriptionStatus) {
        when (status) {
            SubscriptionStatus.inactive -> {
                setGroupVisible(arrayListOf(image, subHeadingContainer, codeContainer, termsContainer), true)
                setGroupVisible(arrayListOf(titleContainer, offerDescContainer, counter, progressBar), false)
            }
            SubscriptionStatus.active -> {
                setGroupVisible(arrayListOf(titleContainer, subHeadingContainer, codeContainer, termsContainer, offerDescContainer, progressBar), true)
                setGroupVisible(arrayListOf(image, counter), false)
            }
            SubscriptionStatus.completed -> {
                setGroupVisible(arrayListOf(titleContainer, termsContainer, offerDescContainer, progressBar, counter), true)
                setGroupVisible(arrayListOf(image, subHeadingContainer, codeContainer), false)
            }
            else -> {}
        }
        // Needed after the flag changes so the card is measured again with the new set of
        // children.
        scheduleLayout()
    }

    override fun createChildren() {
        val fullWidth = WidthFraction.Full.value
        val halfWidth = WidthFraction.Half.value
        // Without a stem, no layout is set and no children are added. A later updateOfferState can
        // still toggle the flags of these unattached children.
        val stem = stem ?: return

        layout = verticalLayout(15f, 10f, 10f, 10f)
        this.percentWidth = fullWidth
        // image

        image.stem = stem
        appendChild(image)

        titleContainer.layout = flowLayoutRowMaxHeight(rowGap = 2f)
        titleContainer.percentWidth = fullWidth
        title.stem = stem
        (title as? SplitOffersTextView)?.offerTextOrder = ReferralItem.ReferAFriend.order
        title.percentWidth = fullWidth
        title.autoSizeToTextHeight = true
        title.textFormat = titleStyle
        titleContainer.appendChild(title)
        appendChild(titleContainer)

        offerDescContainer.layout = flowLayoutRowMaxHeight(rowGap = 2f, bottom = 2f)
        offerDescContainer.percentWidth = fullWidth
        appendChild(offerDescContainer)
        offerDesc.stem = stem
        (offerDesc as? MultiOfferTextView)?.offerTextOrder = ReferralItem.Description.order
        offerDesc.autoSizeToTextHeight = true
        offerDesc.percentWidth = fullWidth
        offerDesc.textFormat = descriptionStyle
        offerDescContainer.appendChild(offerDesc)
        // Referrals-remaining text shares offerDescContainer with the description, so the two show
        // and hide together.
        referralsText.stem = stem
        (referralsText as? MultiOfferTextView)?.offerTextOrder = ReferralItem.ReferralsRemaining.order
        referralsText.percentWidth = fullWidth
        referralsText.autoSizeToTextHeight = true
        referralsText.textFormat = descriptionStyle
        offerDescContainer.appendChild(referralsText)

        termsContainer.layout = flowLayoutRowMaxHeight(rowGap = 2f, bottom = 2f)
        termsContainer.percentWidth = fullWidth
        // The offer id is read when the tap happens, not at build time. If the stem's data is null
        // this throws, and if no id is present no popup opens.
        termsContainer.tapHandler = setTapHandler@{
            stem.data!!.getString(HashedValue.offerIdKey())?.let { offerId ->
                val popup = OfferTermsPopup(context).apply {
                    this.offerId = offerId
                    // Terms are always requested with type=referrer, whatever the offer state.
                    endpoint = "/uireferafriendapi/terms?type=referrer"
                }
                PopupManager.addPopupWithDarkwash(popup)
            }
        }
        configureTextItem(termsText, stem, ReferralItem.Terms, fullWidth, termsStyle)
        termsContainer.appendChild(termsText)
        appendChild(termsContainer)

        // counter shown once the offer is completed

        counter.stem = stem
        appendChild(counter)

        progressBar.stem = stem
        appendChild(progressBar)

        subHeadingContainer.layout = verticalLayout(top = 5f)
        subHeadingContainer.percentWidth = fullWidth
        configureTextItem(subHeading, stem, ReferralItem.YourCode, fullWidth, subHeadingStyle)
        subHeadingContainer.appendChild(subHeading)
        appendChild(subHeadingContainer)

        codeContainer.layout = horizontalLayout(spacing = 10f)
        codeContainer.percentWidth = fullWidth
        // Fixed height, which is taller than the 43f divider it holds.
        codeContainer.height = 48f

        val divider = StemLineView(context).apply {
            this.stem = stem
            // Half width of the code row, with the refer button beside it.
            percentWidth = halfWidth
            height = 43f
        }

        val referButton = ReferAFriendView(context).apply {
            this.stem = stem
        }
        // The code row sits inside subHeadingContainer. So in the completed state it is hidden
        // both through its own flags and through its parent's.
        subHeadingContainer.appendChild(codeContainer)
        codeContainer.appendChild(divider)
        codeContainer.appendChild(referButton)
        // Must run after all children are created and appended, because applyOfferState sets flags
        // on every container to give the card its first visible state.
        updateOfferState()
    }
}
