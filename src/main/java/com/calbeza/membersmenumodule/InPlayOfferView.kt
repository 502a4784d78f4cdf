/*
 * Builds an in-play offer card from a stem and switches its look as the offer's state changes.
 * When the stem has changed, onCreateChildren reads the stem's id, topic and version. It fills
 * StemRegistry from the terms topic and builds the child views. It then applies the topic as the
 * first state and subscribes to three SessionPreferences keys named with the id. Incoming values
 * are query strings. State values go to updateState, amount values rewrite the shown amounts, and
 * link values set the button's navigation target.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.FitTextView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.TextTruncation
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.util.CurrencyFormat
import com.calbeza.gen6.util.ModuleName
import com.calbeza.gen6.util.SessionPreferences
import app.theme.ThemeColors

class InPlayOfferView(context: Context) : AbstractOfferView(context) {

    /**
     * Stops delegating from the old stem before adopting the new one, and flags a rebuild for the
     * next onCreateChildren.
     */
    override var stem: Stem? = null
        set(value) {
            field?.let { it.removeDelegate(this) }
            field = value
            stemChanged = true
            stem?.addDelegate(this)
        }

    private var termsStem: Stem? = null

    private var stemChanged = false
    override var delegate: MembersMenuListener? = null
    override var statusChanged = false
    /**
     * Empty until onCreateChildren reads the stem's version; it forms the second half of every
     * "state_version" registry key.
     */
    private var stemVersion = ""

    override var title: OffersTextView = AmountTextLabel(context)
    private val fixtureLabel: FitTextView by lazy { FitTextView(context) }
    override var titleContainer: LayoutContainer = FullWidthContainer(context)
    override var offerDesc: OffersTextView3 = BonusAmountTextView(context)
    override var termsText: OffersTextView3 = OffersTextView2(context)
    private val button: OfferLinkLabel by lazy { OfferLinkLabel(context) }
    private val offerContainer = ExpandableOfferPanel(context)
    /**
     * Starts at "-1" so that the first updateState call with any other state is not skipped as a
     * duplicate.
     */
    private var currentState = "-1"
    /**
     * The last formatted amount written into the status text. The amount observer searches for it
     * in the texts to swap in a new value; while it is empty nothing is replaced.
     */
    private var amountText = ""

    override var subHeading: OffersTextView3 = OffersTextView3(context)

    private fun updateState(state: String) {
        // A repeated state is ignored, so each state's panel changes run once per change.
        if(currentState == state) return
        currentState = state

        // With state "2" and stemVersion "1", all three text views bind to the registry entry
        // "2_1".
        offerDesc.stem = StemRegistry.stems[state + "_" + stemVersion]
        title.stem = StemRegistry.stems[state + "_" + stemVersion]
        termsText.stem = StemRegistry.stems[state + "_" + stemVersion]

        // A state string that matches no offerValue gives null and falls to the else branch, which
        // changes nothing further.
        val statusEnum = OfferStatus.values().firstOrNull { it.offerValue == state }
        val status = when (statusEnum) {
            OfferStatus.Unavailable,
            OfferStatus.Unused -> {
                hideOffer()
                return
            }
            // Shows the card but collapses both the panel content and the topic list.
            OfferStatus.BeforePlacing -> {
                showOffer()
                offerContainer.hideContent()
                offerContainer.topicList.hideContent()
                offerContainer.topicList.markLayoutDirty()
                return
            }
            OfferStatus.Qualified -> {
                showOffer()
                offerContainer.showContent()
                offerContainer.topicList.hideContent()
                // Formats the raw amount held in text2 and keeps it in amountText for later swaps.
                // It then substitutes the amount for the "{0}" placeholder.
                offerContainer.statusText.onChangedWithTransform("inplayqualified", ModuleName.MembersMenuModule) { text ->
                    amountText = CurrencyFormat.format(CurrencyFormat.formatCurrency(offerContainer.statusText.text2))
                    text.replace("{0}", amountText)
                }
                return
            }
            OfferStatus.Available -> {
                showOffer()
                offerContainer.showContent()
                offerContainer.topicList.hideContent()
                offerContainer.statusText.onChangedWithTransform("inplayavailable", ModuleName.MembersMenuModule) { text ->
                    amountText = CurrencyFormat.format(CurrencyFormat.formatCurrency(offerContainer.statusText.text2))
                    text.replace("{0}", amountText)

                }
                // The branch value becomes the stem's status string. If the stem has no status
                // string, the method returns before the fixture label is touched.
                stem?.data?.getString(HashedValue.statusKey) ?: return
            }
            OfferStatus.Redeemed -> {
                showOffer()
                offerContainer.topicList.showContent()
                offerContainer.topicList.markLayoutDirty()
                offerContainer.hideContent()
                // Appends the formatted qualified amount after the info panel's existing text, or
                // a formatted empty value if the stem lacks one. If the panel has no text, it is
                // left alone.
                val text = offerContainer.infoPanel.text ?: return
                offerContainer.infoPanel.text = (
                        text + " " + CurrencyFormat.format(
                                CurrencyFormat.formatCurrency(
                                        stem?.data?.getString(HashedValue.qualifiedAmountKey) ?: ""
                                )
                        )
                )

                return
            }
            // Hides the offer panel and the button and recolours the description, then falls
            // through with the status string like the Available branch.
            OfferStatus.Expired -> {
                showOffer()
                offerContainer.visible = false
                offerContainer.includeInLayout = false
                offerContainer.notifyPather()
                offerDesc.textFormat = TextStyle(Typeface.DEFAULT, 12f, ThemeColors.peach, Gravity.Left, TextTruncation.WrapWord, 1.5f)
                button.visible = false
                button.includeInLayout = false
                button.notifyPather()
                stem?.data?.getString(HashedValue.statusKey) ?: return
            }
            else -> {
                return
            }
        }

        // Reached only from the Available and Expired branches. The fixture label's text is
        // replaced by the stem's status string.
        fixtureLabel.text = (
            status
        )
        fixtureLabel.markNeedsCreate()
    }

    /**
     * Splits "state=3&x=1" into {state=3, x=1}. Every pair must contain "=", and when a key
     * repeats the later value wins.
     */
    private fun parseQuery(value: String): Map<String, String> {
        return value.split("&").associate { pair ->
            pair.split("=").let { (key, value) -> key to value }
        }
    }

    /**
     * Registers each visible child under "topic_version", using version "1" when the child has
     * none, so that state lookups can find it.
     */
    private fun setTermsStem(value: Stem?) {
        termsStem = value
        termsStem?.visibleChildren?.forEach {
            val version = it.data.getString(HashedValue.versionKey) ?: "1"
            StemRegistry.stems["${it.data.getString(HashedValue.topicKey)}_$version"] = it
        }
    }

    /**
     * Refreshes the description's amounts from the stem. A missing qualified amount returns before
     * anything changes. A missing max amount returns after the qualified amount is set.
     */
    override fun onAttributesSet(stem: Stem, updateData: AttributeSet) {

        (offerDesc as? BonusAmountTextView)?.let {
            val qualifiedAmount = stem.data.getString(HashedValue.qualifiedAmountKey) ?: return
            it.qualifiedAmount = qualifiedAmount
            val maxAmount = stem.data.getString(HashedValue.maxAmountKey) ?: return
            it.maxAmount = maxAmount
            val text = it.stem?.data?.getString(HashedValue.textKey) ?: ""
            it.text = it.formatText(text)
        }

    }

    override fun onCreateChildren() {
        // Nothing is built without a stem, and the tree is rebuilt only after the stem setter has
        // run.
        val stem = this.stem ?: return

        if (stemChanged) {
            val id = stem.data.getString(HashedValue.Id)
            val topic = stem.data.getString(HashedValue.topicKey)

            val version = stem.data.getString(HashedValue.versionKey)
            // Defaults to "1", the same default that setTermsStem uses, so the keys built here and
            // there agree.
            stemVersion = version ?: "1"

            if (id == null || topic == null) {
                ErrorReporter.trace("InPlayOffer stem missing or has partial data.")
            } else {
                // Must run before the lookup below, since it fills the registry that the lookup
                // reads.
                setTermsStem(DataRegistry.stemStore.getStem(MenuTopic.INPLAYOFFERSTOPIC.value))
                val offerStem = StemRegistry.stems[topic + "_" + stemVersion]

                markTransparent()
                layout = verticalLayout(spacing = 15f, top = 10f, bottom = 10f)

                val expandableOfferPanel = FullWidthPanel(context)
                offerContainer.stem = stem
                expandableOfferPanel.appendChild(offerContainer)
                appendChild(expandableOfferPanel)

                appendChild(titleContainer)

                (title as? AmountTextLabel)?.let {
                    it.stem = offerStem
                    // toString turns a missing value into the text "null".
                    it.maxAmount = stem.data.getString(HashedValue.maxAmountKey).toString()
                    it.qualifiedAmount = stem.data.getString(HashedValue.qualifiedAmountKey).toString()
                }
                titleContainer.appendChild(title)


                val fixtureTxt = stem.data.getString(HashedValue.fixtureTextKey)
                // The fixture row is added only when the stem carries non-empty fixture text.
                if(fixtureTxt != null && fixtureTxt.isNotEmpty()) {
                    val menuPaddingView = MenuPaddingView(context)
                    appendChild(menuPaddingView)
                    fixtureLabel.textFormat = TextStyle(Typeface.DEFAULT, 12f, ThemeColors.dusk, Gravity.Left, TextTruncation.WrapWord, 1.5f)
                    fixtureLabel.text = fixtureTxt
                    fixtureLabel.percentWidth = WidthFraction.Full.value
                    fixtureLabel.autoSizeToTextHeight = true
                    menuPaddingView.appendChild(fixtureLabel)
                }

                val bottomPadding = BottomPaddedPanel(context)
                appendChild(bottomPadding)

                (offerDesc as? BonusAmountTextView)?.let {
                    it.stem = offerStem
                    it.maxAmount = stem.data.getString(HashedValue.maxAmountKey).toString()
                    it.qualifiedAmount = stem.data.getString(HashedValue.qualifiedAmountKey).toString()
                    it.textAttribute = HashedValue.textKey
                }
                bottomPadding.appendChild(offerDesc)

                val fullWidthSection = FullWidthSection(context)
                // When the stem has a text value, tapping the terms section notifies the delegate
                // and navigates to that value 0.3 seconds later.
                val url = stem.data.getString(HashedValue.textKey)
                url?.let { link ->

                    fullWidthSection.tapHandler = setTapHandler@{
                        delegate?.onSecondaryTap()

                        after(0.3f) {
                            Navigator.navigateTo(link)
                        }

                    }
                }
                appendChild(fullWidthSection)

                termsText.stem = offerStem
                termsText.textAttribute = HashedValue.termsTextKey
                fullWidthSection.appendChild(termsText)

                val paddedContainer = PaddedContainer(context)
                appendChild(paddedContainer)
                paddedContainer.appendChild(button)

                // The stem's topic serves as the initial state; observer updates after this go
                // through the same method.
                updateState(topic)

                // Each of the three observer keys ends in the stem id, so each card hears only its
                // own offer's updates.
                SessionPreferences.addObserver("InPlayOfferState_$id", { key, value ->
                    parseQuery(value)["state"]?.let { updateState(it) }
                })

                SessionPreferences.addObserver("InPlayOfferAmount_$id", { key, value ->
                    parseQuery(value)["amount"]?.let {
                        (offerDesc as? BonusAmountTextView)?.let { bonusText ->

                            val statusText = offerContainer.statusText
                            val formattedAmount = CurrencyFormat.format(CurrencyFormat.formatCurrency(it))
                            // Every occurrence of the previous formatted amount is replaced with
                            // the new one in both texts. The raw amount is stored, and amountText
                            // moves on to the new value.
                            if (amountText.isNotEmpty()) bonusText.text = bonusText.text.replace(amountText, formattedAmount)
                            bonusText.qualifiedAmount = it
                            bonusText.markNeedsCreate()
                            if (amountText.isNotEmpty()) statusText.text = statusText.text.replace(amountText, formattedAmount)
                            statusText.text2 = it
                            statusText.markNeedsCreate()
                            amountText = formattedAmount

                        }

                    }
                })

                // With pageData "home" and fixtureTopic "123", the button navigates to
                // "home+OC;IT=123;". A message without pageData leaves the button unchanged.
                SessionPreferences.addObserver("InPlayOfferLink_$id", { key, value ->
                    val params = parseQuery(value)
                    params["pageData"]?.let { page ->
                        params["fixtureTopic"]?.let { fixture ->
                            val pageData = "$page+OC;IT=$fixture;"
                            button.tapHandler = setTapHandler@{
                                delegate?.onSecondaryTap()

                                after(0.3f) {
                                    Navigator.navigateTo(pageData)
                                }

                            }
                        } ?: run {
                            // Without a fixtureTopic the button navigates to the page value alone.
                            button.tapHandler = setTapHandler@{
                                delegate?.onSecondaryTap()

                                after(0.3f) {
                                    Navigator.navigateTo(page)
                                }

                            }
                        }
                    }
                })

                // Cleared only on the successful path. A stem missing its id or topic keeps the
                // flag set, so every later call retries.
                stemChanged = false
            }
        }
    }

    /**
     * Unless the config flag is exactly "1", a missing config included, the view schedules its own
     * detach through the validator.
     */
    override fun createChildren() {
        val configFlag = DataRegistry.configHolder?.getString(HashedValue.configFlagKey)
        if (configFlag != "1") {
            DataRegistry.validator.invokeLater {
                detach()
            }
        }
    }

    /**
     * Fills the background and draws a 2-pixel line from clipRect to clipSize. After updateFrame
     * these points are (0, height) and (width, height), which is the bottom edge.
     */
    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.pearl)
        graphics.drawLine(ThemeColors.silver, 2f, clipRect, clipSize)
    }

    private val clipRect = Point2(0f, 0f)
    private val clipSize = Point2(0f, 0f)
    /**
     * Keeps the line endpoints in step with the size computed by super.updateFrame.
     */
    override fun updateFrame() {
        super.updateFrame()
        clipRect.y = height
        clipSize.x = width
        clipSize.y = height
    }

    /**
     * Hides the card, takes it out of layout and notifies the parent so the layout closes the gap.
     */
    private fun hideOffer() {
        visible = false
        includeInLayout = false
        notifyPather()
    }

    /**
     * Reverses hideOffer so the card shows again and takes part in layout.
     */
    private fun showOffer() {
        visible = true
        includeInLayout = true
        notifyPather()
    }

}
