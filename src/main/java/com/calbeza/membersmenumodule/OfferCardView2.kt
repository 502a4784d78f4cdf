package com.calbeza.membersmenumodule

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.TextTruncation
import com.calbeza.gen6.ui.horizontalLayout
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.util.CurrencyFormat
import com.calbeza.gen6.util.ModuleName
import com.calbeza.sportsbook.App

class OfferCardView2(context: Context) : AbstractOfferView(context), SelectButtonState, MenuItemListener, TitleContainer {

    /**
     * Set when an update carries an amount and cleared in onCreateChildren, which then restarts
     * the offerView animation and rewrites the validity text once per pending change.
     */
    private var titleUpdatePending = false

    override var delegate: MembersMenuListener? = null

    /**
     * Only sets flags and marks the view for recreation; onCreateChildren does the work on its
     * next pass. Any update, even one with neither status nor amount, still triggers
     * markNeedsCreate.
     */
    override fun onAttributesSet(stem: Stem, updateData: AttributeSet) {
        if (updateData[HashedValue.status] != null)
            statusChanged = true
        if (updateData[HashedValue.amount] != null)
            titleUpdatePending = true
        markNeedsCreate()
    }

    /**
     * Moves this view's delegate registration from the old stem to the new one, so attribute
     * updates reach onAttributesSet from only the current stem. The early return on an equal value
     * keeps the view from being registered twice on the same stem.
     */
    override var stem: Stem? = null
        set(value) {
            if (field == value) return
            field?.removeDelegate(this)
            value?.addDelegate(this)
            field = value
        }

    /**
     * Null while no button is shown. showSelectButton creates it at child index 0, and
     * hideSelectButton detaches it and resets it to null.
     */
    private var selectButton: SkinnedIcon? = null

    // Body and footer layout containers
    private val bodyContainer = LayoutContainer(context)
    private val footerContainer = LayoutContainer(context)
    private val offerContainer = LayoutContainer(context)

    /**
     * Gets a stem only in showComplete, where it takes the footer's place; showExpired sets its
     * stem back to null.
     */
    private val stemPreview = StatusLabel(context)

    private val termsContainer = LayoutContainer(context)

    private val validityContainer = LayoutContainer(context)
    private val validityText = LabelView(context)
    private val offerView = FormatSpan(context)

    private val offerText = OffersTextView3(context)
    private val subHeadingContainer = LayoutContainer(context)

    override var title = OffersTextView(context)
    override var subHeading = OffersTextView3(context)
    override var offerDesc = OffersTextView3(context)
    override var titleContainer = LayoutContainer(context)
    override var titleContainerWidth = 0f
    override var renderSelectButton = false
    override var selectButtonStatusChange = false
    override var statusChanged = false
    override var termsText = OffersTextView3(context)
    private val counter = OffersTextView3(context)

    override fun applyTitleLayout() {
        delegate?.onStemUpdated()
    }

    override fun refresh2() {}

    /**
     * With a select button, its width is pinned to 34 before the footer is notified; otherwise the
     * footer only schedules its own layout.
     */
    override fun onLayoutRequested() {
        super.onLayoutRequested()
        if (renderSelectButton) {
            selectButton?.width = 34f
            footerContainer.notifyPather()
        } else {
            footerContainer.scheduleLayout()
        }
    }

    /**
     * Acts only when the stem has both an offerId and a status, and that status looks up to
     * Paused. In that case it switches to the offer and then tells the delegate this card was
     * attached; Active or any other status makes a tap do nothing.
     */
    private fun checkPausedStatus() {
        stem?.let { stem ->
            val offerId = stem.data[HashedValue.offerId]
            var statusText = stem.data[HashedValue.status]
            if (offerId != null) {
                if (statusText != null) {
                    val status = SubscriptionStatus2.lookup(statusText)
                    if (status == SubscriptionStatus2.Paused) {
                        Navigator.switchOffer(offerId)
                        delegate?.onOfferAttached(this)
                    }
                }
            }
        }
    }

    /**
     * Creates the button at most once, because it returns early while selectButton is non-null.
     * Although a missing status falls back to a default code for the lookup, no button is built
     * without a real status. The skin is chosen once here; later changes come through showActive
     * and showPaused. The tap handler is also set on titleContainer, so tapping the title runs the
     * same paused check.
     */
    fun showSelectButton() {
        stem?.let { stem ->
            val statusText = stem.data[HashedValue.status]
            val status = SubscriptionStatus2.lookup(statusText ?: "4")
            if (selectButton == null && statusText != null) {
                val button = SkinnedIcon(context).also {
                    it.height = height
                    if (status == SubscriptionStatus2.Active)
                        it.applyIconSkin()
                    else
                        it.applyImageSkin()
                    it.tapHandler = {
                        checkPausedStatus()
                    }
                    titleContainer.tapHandler = {
                        checkPausedStatus()
                    }
                }
                selectButton = button
                insertChild(button, 0)
            }
        }
    }

    /**
     * renderSelectButton is cleared only when a button exists. With no button, the flag keeps its
     * value.
     */
    fun hideSelectButton() {
        selectButton?.apply {
            renderSelectButton = false
            detach()
            selectButton = null
        }
    }

    /**
     * Does nothing when the stem, its data or the amount is missing, so the previous text stays on
     * screen.
     */
    fun updateValidityText() {
        stem?.data?.let {
            val amount = it[HashedValue.amount]
            if (amount != null) {
                validityText.text = CurrencyFormat.format(amount)
                offerView.markNeedsCreate()
            }
        }
    }

    /**
     * Runs updateStatus first, then uses the status to decide on the button, and handles the title
     * update last. selectButtonStatusChange is consumed once per pass. For example, after
     * showExpired sets it, the next pass finds Expired, so the button is hidden and layout is
     * marked dirty.
     */
    override fun onCreateChildren() {
        updateStatus()
        stem?.let {
            val statusStr = it.data[HashedValue.status] ?: "4"
            val status = SubscriptionStatus2.lookup(statusStr)

            if (selectButtonStatusChange) {
                selectButtonStatusChange = false
                // The button is shown only when rendering is enabled and the offer is neither
                // Expired nor Complete. A missing status is looked up through the same fallback
                // code used in showSelectButton.
                if (renderSelectButton && status != SubscriptionStatus2.Expired && status != SubscriptionStatus2.Complete)
                    showSelectButton()
                else
                    hideSelectButton()
                markLayoutDirty()
            }
        }

        if (titleUpdatePending) {
            titleUpdatePending = false
            offerView.restartAnimation()
            updateValidityText()
        }
    }

    /**
     * The 1-unit silver separator runs along the bottom edge from x 0 to App.screenWidth, not to
     * the rect's own width.
     */
    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.drawLine(ThemeColors.silver, 1f, Point2(0f, rect.height()), Point2(App.screenWidth, rect.height()))
    }

    /**
     * Builds the card only when a stem is set. Children are appended in this order:
     * titleContainer, subHeadingContainer, footerContainer and termsContainer. The select button,
     * when present, sits before them at index 0.
     */
    override fun createChildren() {
        stem?.let { stem ->

            layout = verticalLayout(15f, 10f, 10f, 10f)

            selectButton?.let {
                it.height = height
            }

            titleContainerWidth = titleContainer.width

            // Setting statusChanged and calling markNeedsCreate here requests a further create
            // pass, so the status-driven handlers run after the tree is built.
            statusChanged = true
            markNeedsCreate()
            markTransparent()

            if (renderSelectButton)
                showSelectButton()

            // title
            titleContainer.percentWidth = 1f
            titleContainer.layout = verticalLayout(bottom = 15f)
            appendChild(titleContainer)
            title.textFormat = titleStyle
            title.autoSizeToTextHeight = true
            title.percentWidth = 1f
            title.stem = stem
            titleContainer.appendChild(title)

            subHeadingContainer.percentWidth = 1f
            subHeadingContainer.layout = verticalLayout(bottom = 20f)
            appendChild(subHeadingContainer)
            offerDesc.textFormat = offerDescStyle
            offerDesc.autoSizeToTextHeight = true
            offerDesc.percentWidth = 1f
            offerDesc.stem = stem
            offerDesc.textAttribute = HashedValue.offerDesc
            subHeadingContainer.appendChild(offerDesc)

            // Footer - progress bar and validity text
            footerContainer.percentWidth = 1f
            // Holds offerView on the left, then offerContainer at full width. offerContainer
            // stacks the offer text, the validity row and the counter.
            footerContainer.layout = horizontalLayout(10f, verticalMargin = 15f)
            appendChild(footerContainer)

            offerView.stem = stem
            footerContainer.appendChild(offerView)

            offerContainer.layout = verticalLayout(1f)
            offerContainer.percentWidth = WidthFraction.Full.value
            footerContainer.appendChild(offerContainer)

            offerText.textFormat = labelStyle
            offerText.stem = stem
            offerText.textAttribute = HashedValue.offerText
            offerText.autoSizeToTextWidth = true
            offerText.autoSizeToTextHeight = true
            offerContainer.appendChild(offerText)


            offerContainer.appendChild(validityContainer)
            validityContainer.layout = horizontalLayout(verticalGap = 1f)
            validityContainer.percentWidth = WidthFraction.Full.value

            validityText.textFormat = validityStyle
            validityText.autoSizeToTextWidth = true
            validityText.autoSizeToTextHeight = true
            updateValidityText()
            validityContainer.appendChild(validityText)

            val ofText = ContextualView(context)
            ofText.textFormat = ofStyle
            ofText.autoSizeToTextHeight = true
            ofText.autoSizeToTextWidth = true
            // The of label is appended even when the stem has no of value, but it gets its text
            // binding only when that value exists. The transform builds a leading space, the
            // looked-up text e, a space and the formatted amount.
            val amount = stem.data[HashedValue.of]
            if (amount != null) {
                ofText.onChangedWithTransform("of", ModuleName.MembersMenuModule) { e -> " $e ${CurrencyFormat.format(amount)}" }
            }
            validityContainer.appendChild(ofText)

            // counter
            counter.textFormat = counterStyle
            counter.autoSizeToTextHeight = true
            counter.autoSizeToTextWidth = true
            counter.textAttribute = HashedValue.counter
            counter.stem = stem
            offerContainer.appendChild(counter)

            // tapping the terms opens the offer's terms popup
            termsContainer.layout = verticalLayout(top = 1f, bottom = 14f)
            termsContainer.percentWidth = 1f
            // The handler reads offerId from the stem captured here at tap time, so the popup may
            // receive a null offerId.
            termsContainer.tapHandler = {
                val tcPopup = OfferTermsPopup(context)
                tcPopup.offerId = stem.data[HashedValue.offerId]
                PopupManager.addPopupWithDarkwash(tcPopup)
            }
            appendChild(termsContainer)

            termsText.percentWidth = 1f
            termsText.autoSizeToTextHeight = true
            termsText.stem = stem
            termsText.textAttribute = HashedValue.terms
            termsText.textFormat = termsStyle
            termsContainer.appendChild(termsText)

            val tandcTimeText = ContextualView(context)
            tandcTimeText.percentWidth = 1f
            tandcTimeText.autoSizeToTextHeight = true

            // Unlike ofText, this label takes its looked-up text as it is, with no transform.
            tandcTimeText.onChanged("tandctime", ModuleName.MembersMenuModule)
            tandcTimeText.paddingTop = 5f
            tandcTimeText.textFormat = tandcStyle
            termsContainer.appendChild(tandcTimeText)
        }
    }

    override fun showActive() {
        selectButton?.apply {
            applyIconSkin()
        }
    }

    override fun showPaused() {
        selectButton?.applyImageSkin()
    }

    /**
     * The delegate hears onEligibleRemoved only if a button currently exists. The flag makes the
     * next onCreateChildren hide the button, because the status then looks up to Expired. The
     * subheading row is removed, the offer text switches to resetStyle, and the preview and
     * counter stop following the stem.
     */
    override fun showExpired() {
        if (selectButton != null)
            delegate?.onEligibleRemoved()
        selectButtonStatusChange = true
        subHeadingContainer.detach()
        offerText.textAttribute = HashedValue.offerText
        offerText.textFormat = resetStyle
        stemPreview.stem = null
        counter.stem = null
        notifyPather()
    }

    /**
     * The whole footer is detached, taking offerView, the offer text, validity and counter with
     * it. stemPreview then goes in at index 2. With a select button at index 0, that places it
     * after the title row; without one, it lands before the terms row once the footer is gone.
     */
    override fun showComplete() {
        if (selectButton != null)
            delegate?.onEligibleRemoved()
        selectButtonStatusChange = true
        counter.percentWidth = 0f
        footerContainer.detach()
        stemPreview.stem = stem
        stemPreview.percentWidth = 1f
        insertChild(stemPreview, 2)
    }

    /**
     * Calls TitleContainer's refresh rather than AbstractOfferView's.
     */
    override fun refresh() {
        super<TitleContainer>.refresh()
    }

    /**
     * The styles are shared by every card instance, so changing one changes all cards.
     */
    companion object {

        val titleStyle = TextStyle(
            typeface = Typeface.DEFAULT_BOLD,
            fontSize = 14f,
            color = ThemeColors.dusk,
            alignment = Gravity.Left,
            lineBreakMode = TextTruncation.WrapWord,
            lineSpacing = 10f / 7f
        )

        val offerDescStyle = TextStyle(
            typeface = Typeface.DEFAULT,
            fontSize = 12f,
            color = ThemeColors.stone,
            alignment = Gravity.Left,
            lineBreakMode = TextTruncation.WrapWord,
            lineSpacing = 1.5f
        )

        val termsStyle = TextStyle(
            typeface = Typeface.DEFAULT,
            fontSize = 10f,
            color = ThemeColors.stone,
            alignment = Gravity.Left,
            lineBreakMode = TextTruncation.WrapWord,
            lineSpacing = 4f
        )

        val subHeadingStyle = TextStyle(
            typeface = Typeface.DEFAULT,
            fontSize = 13f,
            color = ThemeColors.gunmetal,
            alignment = Gravity.Left
        )

        val labelStyle = TextStyle(
            typeface = Typeface.DEFAULT,
            fontSize = 11f,
            color = ThemeColors.stone,
            alignment = Gravity.Left
        )

        /**
         * Used by showExpired, where it replaces labelStyle on the offer text.
         */
        val resetStyle = TextStyle(
            typeface = Typeface.DEFAULT,
            fontSize = 12f,
            color = ThemeColors.peach,
            alignment = Gravity.Left,
            lineBreakMode = TextTruncation.WrapWord,
            lineSpacing = 1.5f
        )

        val counterStyle = TextStyle(
            typeface = Typeface.DEFAULT,
            fontSize = 11f,
            color = ThemeColors.stone,
            alignment = Gravity.Left
        )

        val validityStyle = TextStyle(
            typeface = Typeface.DEFAULT,
            fontSize = 11f,
            color = ThemeColors.gunmetal,
            alignment = Gravity.Center
        )

        val ofStyle = TextStyle(
            typeface = Typeface.DEFAULT,
            fontSize = 11f,
            color = ThemeColors.stone,
            alignment = Gravity.Left
        )

        val tandcStyle = TextStyle(
            typeface = Typeface.DEFAULT,
            fontSize = 10f,
            color = ThemeColors.abyss,
            alignment = Gravity.Left
        )

        val highlightStyle = TextStyle(
            typeface = Typeface.DEFAULT,
            fontSize = 12f,
            color = ThemeColors.dusk,
            alignment = Gravity.Center,
            lineSpacing = 1.25f
        )
    }
}
