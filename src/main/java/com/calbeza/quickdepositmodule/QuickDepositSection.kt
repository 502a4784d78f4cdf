/*
 * Builds a quick-deposit form: an amount row with the amount field, a last-4-digits label and a
 * CVV field, then a deposit view, an issuer notice and a change-method link. Whether the card flow
 * or the Google Pay flow is used depends on MOSUserPreferences.isGooglePayDefault, read through
 * loadPreferences. canDeposit checks the CVV and the amount and records an errorState. It then
 * starts either the Google Pay processor or the quick-deposit presenter with this section as
 * delegate, and their callbacks lead to finishDeposit or showDepositFailure. Messages go into one
 * shared errorHolder whose height is animated in and out, and resetForm re-applies preferences,
 * swapping the deposit view when the payment mode changed.
 */
package com.calbeza.quickdepositmodule

import android.content.Context
import android.graphics.Typeface
import com.calbeza.applicationpreferences.BalancePreferences
import com.calbeza.applicationpreferences.MOSUserPreferences
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.AttributedTextView
import com.calbeza.gen6.ui.Bounds
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.LocalizedTextView
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.TextTruncation
import com.calbeza.gen6.ui.TweenAnimation
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.flowLayoutRowMaxHeight
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.util.CurrencyFormat
import com.calbeza.gen6.util.JsonSerializable
import com.calbeza.gen6.util.ModuleName
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.googlepaymodule.GooglePayManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.reflect.full.createInstance
import app.theme.ThemeColors

/**
 * Implements several callback interfaces so that the section itself can be handed to the deposit
 * view, both processors and the 3DS challenge popup as their delegate.
 */
class QuickDepositSection(context: Context) : LayoutContainer(context), DepositActions, DepositDelegate, DepositFlow, QuickDepositDelegate2 {

    /**
     * Receives onShow when the change-method link is tapped and onHide from onDeposit.
     */
    var delegate: DepositEvents? = null

    private val amountRow = LayoutContainer(context)
    private val contentContainer = LayoutContainer(context)
    private val last4DigitsView = LocalizedTextView(context)

    private val amountField = QuickDepositAmountField(context, this)
    private val cvvField = CvvInputField(context)
    /**
     * One container reused for every message; showMessage moves it into amountRow, and
     * clearRequests and resetForm detach it again.
     */
    private var errorHolder: ErrorContainer? = ErrorContainer(context)

    /**
     * Starts as NO_ERROR; canDeposit and validateAmount overwrite it and showErrorState picks its
     * message from it.
     */
    private var errorState = ErrorState.NO_ERROR

    private val cardIssuerNotice = CardIssuerNoticeView(context)
    private val minimumAmountLabel = ErrorMessage(context)
    private val errorLabel = ErrorMessage(context)

    /**
     * Chosen at construction from the stored preferences; resetForm may replace it later when the
     * payment mode has changed.
     */
    private var depositView: QuickDepositView = createDepositView()

    private fun createDepositView(): QuickDepositView {
        val prefs = loadPreferences<MOSUserPreferences>(MOSUserPreferences::class.qualifiedName)

        // DepositInfoView is returned where a QuickDepositView is expected, so the Google Pay view
        // must be a subtype of it.
        return if (prefs.isGooglePayDefault) {
            DepositInfoView(context, this)
        } else {
            QuickDepositView(context, this)
        }
    }

    /**
     * Both processors are lazy, so each is built only on the first deposit that uses it.
     */
    private val depositProcessor by lazy { QuickDepositPresenter(this) }
    private val googlePayDepositProcessor by lazy { GooglePayDepositProcessor(this) }

    /**
     * Stays 0 unless validateAmount accepted a value, and canDeposit only proceeds when it is
     * above 0.
     */
    private var depositAmount = 0.0
    private var minimumAmount = 0.0

    /**
     * Shared by the expand animation in holderLayout and the collapse in clearRequests; each
     * cancels the running one before starting its own.
     */
    private var heightAnimation: TweenAnimation? = null

    private var messageView: AttributedTextView? = null

    enum class ErrorState {
        INVALID_VALUE,
        AMOUNT_LESS_THAN_MIN,
        DEPOSIT_FAILED,
        NO_ERROR
    }

    // Returns the cached preferences of type T, else restores them from their stored JSON, else creates a new instance.
    private inline fun <reified T : JsonSerializable> loadPreferences(key: String?): T {
        val preferences: JsonSerializable
        // A null key yields a fresh instance that is not cached; createInstance needs a
        // constructor callable without arguments.
        if (key == null) {
            preferences = T::class.createInstance()
        } else {
            val cached = UserPreferences.additionalPreferencesMap[key]
            if (cached != null) {
                // The cast assumes nothing of another type was stored under the same key.
                preferences = cached as T
            } else {
                val json = UserPreferences.userPrefs?.getString(key, null)
                preferences = if (json != null) {
                    try {
                        // The anonymous TypeToken subclass captures the reified T, so Gson
                        // deserializes to the concrete preferences class.
                        Gson().fromJson<T>(json, object : TypeToken<T>() {}.type)
                    } catch (e: Exception) {
                        // Malformed JSON falls back to default values instead of failing.
                        T::class.createInstance()
                    }
                } else {
                    T::class.createInstance()
                }
                // Caching the instance means later calls return this same object, so changes made
                // through it are seen by every caller.
                UserPreferences.additionalPreferencesMap[key] = preferences
            }
        }
        return preferences as T
    }

    override fun createChildren() {
        layout = verticalLayout(spacing = 21f, top = 10f, horizontalMargin = 10f)
        amountRow.layout = flowLayoutRowMaxHeight(horizontalMargin = 10f)

        contentContainer.layout = verticalLayout()

        val prefs = loadPreferences<MOSUserPreferences>(MOSUserPreferences::class.qualifiedName)

        // The field starts out filled with the minimum as a Double string, e.g. a minimum of 10
        // shows "10.0".
        minimumAmount = prefs.getMinimumQuickDepositAmount()
        amountField.amount = "$minimumAmount"

        // The localized text holds a {0} placeholder that receives the last four digits, or
        // nothing when none are stored.
        last4DigitsView.onChangedWithTransform("last4digits", ModuleName.QuickDepositModule) {
            it.replace("{0}", prefs.getLast4Digits() ?: "")
        }

        amountRow.percentWidth = 1f
        contentContainer.percentWidth = 1f

        depositView.delegate = this

        val changeMethod = LocalizedTextView(context).apply {
            percentWidth = 1f
            autoSizeToTextHeight = true
            textFormat = labelCenter
            onChanged("changemethod", ModuleName.QuickDepositModule)
            tapHandler = setTapHandler@{
                this@QuickDepositSection.delegate?.onShow()
            }
        }

        appendChild(amountRow)
        appendChild(contentContainer)

        val last4DigitsRow = LayoutContainer(context).apply {
            layout = verticalLayout()
            percentWidth = WidthFraction.Full.value
        }

        amountRow.appendChild(last4DigitsRow)
        amountRow.appendChild(amountField)

        // The minimum-amount message is a child of the amount field placed at y = field height;
        // turning clipping off lets it draw below the field's bounds.
        amountField.appendChild(minimumAmountLabel)

        amountField.clipsToBounds = false

        minimumAmountLabel.setX(10f)
        minimumAmountLabel.setY(amountField.height)

        last4DigitsView.textFormat = bodyText2
        last4DigitsView.height = 22f

        last4DigitsView.autoSizeToTextWidth = true
        last4DigitsView.paddingLeft = 10f

        last4DigitsRow.appendChild(last4DigitsView)

        amountRow.appendChild(cvvField)

        // Detaching first ensures the view has no other parent before it is appended.
        depositView.detach()
        contentContainer.appendChild(depositView)

        appendChild(cardIssuerNotice)

        prefs.getCardIssuerImageKey()?.let {
            cardIssuerNotice.imageKey = it
        }

        // The CVV error label is attached only when the CVV field is visible at this point, again
        // positioned just below its field.
        if (cvvField.visible) {
            cvvField.appendChild(errorLabel)

            cvvField.clipsToBounds = false

            errorLabel.setX(10f)
            errorLabel.setY(cvvField.height)
        }

        // Without a 3DS URL the issuer notice is hidden and takes no space in the layout.
        if (prefs.getThreeDSecureUrl() == null) {
            cardIssuerNotice.visible = false
            cardIssuerNotice.includeInLayout = false
        }

        appendChild(changeMethod)
    }

    override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.silver)
    }

    fun activateAmountField() {
        amountField.showKeyboard()
    }

    fun deactivateFields() {
        amountField.hideKeyboard()
        cvvField.hideKeyboard()
    }

    override fun onAmountChanged(newValue: String) {
        if (newValue.isNotEmpty()) {
            // Each edit is normalized with the user's decimal separator, defaulting to '.', and
            // then formatted for the deposit view's display.
            depositView.depositValue = CurrencyFormat.format(CurrencyFormat.normalizeDecimals(DataRegistry.userSettings.currencyDecimalSeparator ?: '.', newValue))
        } else {
            depositView.depositValue = ""
        }
    }

    /**
     * Resets depositAmount first, then parses the field with '.' as separator; an empty or
     * unparseable text goes to the INVALID_VALUE branch. Example: minimum 10 and text "5" give 5 <
     * 10, so depositAmount stays 0 with AMOUNT_LESS_THAN_MIN.
     */
    private fun validateAmount(prefs: MOSUserPreferences) {
        depositAmount = 0.0
        amountField.text.takeIf { it.isNotEmpty() }?.let {
            CurrencyFormat.normalizeDecimals('.', it).toDoubleOrNull()
        }?.let { value ->
            if (value >= minimumAmount) {
                depositAmount = value
                amountField.borderColor = ThemeColors.slate
                amountField.borderWidth = 1f
            } else {
                amountField.borderColor = ThemeColors.peach
                amountField.borderWidth = 2f
                errorState = ErrorState.AMOUNT_LESS_THAN_MIN
                // Hiding the CVV error label here means a too-small amount replaces an earlier CVV
                // error flagged by canDeposit.
                errorLabel.visible = false
            }
        } ?: run {
            amountField.borderColor = ThemeColors.peach
            amountField.borderWidth = 2f
            // When canDeposit has just flagged the CVV (label visible, INVALID_VALUE), the minimum
            // label keeps the hidden state canDeposit gave it; otherwise it is shown, but only in
            // card mode.
            if (!errorLabel.visible || errorState != ErrorState.INVALID_VALUE) {
                minimumAmountLabel.visible = !prefs.isGooglePayDefault
            }
            errorLabel.visible = false
            errorState = ErrorState.INVALID_VALUE
        }
    }

    override fun onDeposit() {
        delegate?.onHide()
    }

    /**
     * Order matters: the CVV check may set INVALID_VALUE, validateAmount may overwrite it,
     * clearRequests collapses any old message, then processing starts or showErrorState runs.
     * Returns true only when a processor was started.
     */
    override fun canDeposit(): Boolean {
        val prefs = loadPreferences<MOSUserPreferences>(MOSUserPreferences::class.qualifiedName)
        minimumAmountLabel.visible = false
        val cvvString =
            if (cvvField.text?.length == 3) {
                cvvField.text.toString()
                    .also {
                        cvvField.apply {
                            borderColor = ThemeColors.slate
                            borderScale = 1f
                        }
                    }
            } else {
                // A hidden CVV field (Google Pay mode) is not flagged, and the empty string is
                // harmless because that branch never reads it.
                if (cvvField.visible) {
                    cvvField.apply {
                        borderColor = ThemeColors.peach
                        borderScale = 2f
                    }

                    errorLabel.visible = true

                    errorState = ErrorState.INVALID_VALUE
                }

                ""
            }

        validateAmount(prefs)
        clearRequests()

        return if (depositAmount > 0) {
            if (prefs.isGooglePayDefault) {
                // Prepared before startDeposit is called on the Google Pay processor.
                GooglePayManager.prepare()

                googlePayDepositProcessor.delegate = this@QuickDepositSection

                googlePayDepositProcessor.startDeposit(depositAmount)

                true
            } else {
                if (cvvString.isNotEmpty()) {
                    depositProcessor.delegate = this@QuickDepositSection

                    depositProcessor.processQuickDeposit(depositAmount, cvvString)

                    true
                } else {
                    // A valid amount with a bad CVV reaches this point with errorState
                    // INVALID_VALUE, which shows the highlighted-fields message.
                    showErrorState()

                    false
                }
            }
        } else {
            showErrorState()

            false
        }
    }

    override fun onDepositSuccess() {
        finishDeposit()
    }

    override fun onDepositError() {
        showDepositFailure()
    }

    /**
     * Refreshes the user's balance and stops the deposit view's progress, both after a success and
     * after a cancellation.
     */
    override fun finishDeposit() {
        val balanceData = DataRegistry.user.balanceData

        balanceData.refresh()
        depositView.finishProgress()
    }

    /**
     * Zeroes the stored balance, clears both fields and their error styling and resets the deposit
     * view before re-reading the preferences.
     */
    fun resetForm() {
        val balancePrefs = loadPreferences<BalancePreferences>(BalancePreferences::class.qualifiedName)

        balancePrefs.setBalance(0.0)

        cvvField.text = ""
        cvvField.apply {
            borderScale = 1f
        }

        errorLabel.visible = false
        cvvField.apply {
           borderColor = ThemeColors.slate
        }

        amountField.apply {
            text = ""
            borderWidth = 1f
        }

        minimumAmountLabel.visible = false
        amountField.apply {
            borderColor = ThemeColors.slate
        }

        depositView.depositValue = ""
        depositView.reset()
        depositView.markRevealed()
        depositView.inProgress = false

        val index = amountRow.indexOfChild(depositView)
        depositView.detach()

        val prefs = loadPreferences<MOSUserPreferences>(MOSUserPreferences::class.qualifiedName)

        // The view is only replaced when its type no longer matches the mode: full-width amount
        // field for Google Pay, 0.7 width for card.
        if (prefs.isGooglePayDefault) {
            if (depositView !is DepositInfoView) {
                depositView = DepositInfoView(context, this)
                amountField.percentWidth = WidthFraction.Full.value
            }
        } else {
            if (depositView is DepositInfoView) {
                depositView = QuickDepositView(context, this)
                amountField.percentWidth = 0.7f
            }
        }

        depositView.delegate = this

        // The CVV field, and below it the last-4-digits label, are visible and take space only in
        // card mode; the issuer notice additionally needs a 3DS URL.
        cvvField.visible = !prefs.isGooglePayDefault

        cardIssuerNotice.apply {
            includeInLayout = !prefs.isGooglePayDefault && prefs.getThreeDSecureUrl() != null
            visible = !prefs.isGooglePayDefault && prefs.getThreeDSecureUrl() != null
        }

        prefs.getCardIssuerImageKey()?.let {
            cardIssuerNotice.imageKey = it
        }

        cvvField.includeInLayout = !prefs.isGooglePayDefault

        last4DigitsView.apply {
            visible = !prefs.isGooglePayDefault
            includeInLayout = !prefs.isGooglePayDefault
            onChangedWithTransform("last4digits", ModuleName.QuickDepositModule) {
                it.replace("{0}", prefs.getLast4Digits() ?: "")
            }
        }

        contentContainer.apply {
            insertChild(depositView, index + 1)
            markLayoutPending()
        }

        amountRow.markLayoutDirty()

        // Any shown message is removed after notifying its parent.
        errorHolder?.apply {
            notifyPather()
            detach()
        }
    }

    /**
     * All three 3DS values must be present; if any is missing the values are traced and the
     * failure message is shown in place of a challenge.
     */
    override fun show3DSChallenge() {
        val prefs = loadPreferences<MOSUserPreferences>(MOSUserPreferences::class.qualifiedName)

        val threeDS2URL = prefs.getThreeDSecureUrl()
        val threeDS2GUID = prefs.getThreeDSecureTrackingGuid()
        val membersHostURL = prefs.getMembersHostUrl()

        if (threeDS2URL == null || threeDS2GUID == null || membersHostURL == null) {
            ErrorReporter.trace(
                "3DS2 challenge requested but missing required parameters in MOS preferences",
                "threeDS2URL: " + (prefs.getThreeDSecureUrl() ?: "null") +
                    ", threeDS2GUID: " + (prefs.getThreeDSecureTrackingGuid() ?: "null") +
                    ", membersHostURL: " + (prefs.getMembersHostUrl() ?: "null")
            )

            showDepositFailure()
        } else {
            ThreeDS2ChallengeView(context, this).apply {
                url = threeDS2URL
                threeDS2SecureGUID = threeDS2GUID
                membersHost = membersHostURL
                cv2 = cvvField.text ?: ""
                // Inside apply this sets the popup's property, which receives the raw amount text
                // and not the section's numeric depositAmount.
                depositAmount = amountField.text ?: ""

                PopupManager.addPopup(this)
            }
        }
    }

    override fun onDepositCancelled() {
        finishDeposit()
    }

    override fun onDepositFailed() {
        showDepositFailure()
    }

    override fun showDepositFailure() {
        AttributedTextView(context).apply {
            onChanged("depositfailed", ModuleName.QuickDepositModule)
            showMessage(this, captionWrap)
        }
    }

    /**
     * Stops the progress display, swaps out any previous message, and moves errorHolder to the end
     * of amountRow; the height is animated after the next layout through postLayout.
     */
    private fun showMessage(messageView: AttributedTextView, errorStyle: TextStyle) {
        depositView.finishProgress()

        this.messageView?.detach()
        this.messageView = messageView

        errorHolder?.apply {
            // A zero height is raised to 1, the same value the expand animation starts from.
            if (height == 0f) {
                height = 1f
            }

            detach()
            amountRow.appendChild(this)

            appendChild(messageView)
            messageView.percentWidth = 1f
            messageView.autoSizeToTextHeight = true
            messageView.textFormat = errorStyle

            messageView.markLayoutDirty()

            // postLayout runs holderLayout once, because holderLayout clears it.
            postLayout = { holderLayout(this) }

            notifyPather()

            errorHolder = this
        }
    }

    /**
     * Reads the height that layout gave the holder, then animates from 1 up to it in 0.2 s,
     * notifying amountRow on each step. Example: laid out at 40, the holder grows from 1 to 40.
     */
    private fun ErrorContainer.holderLayout(holder: ErrorContainer) {
        val startHeight = height

        postLayout = null
        holder.width = amountRow.width

        heightAnimation?.cancel()
        heightAnimation = tween(
            setter = { value ->
                holder.height = value
                amountRow.notifyPather()
            },
            from = { 1f },
            to = { startHeight },
            duration = 0.2f
        )
    }

    private fun showErrorState() {
        fun showForText(text: String, style: TextStyle) {
            AttributedTextView(context).apply {
                onChanged(text, ModuleName.QuickDepositModule)
                showMessage(this, style)
            }
        }

        // Maps the state to a localized key and text style; a too-small amount also shows the
        // minimum label, and NO_ERROR shows nothing.
        when(errorState) {
            ErrorState.DEPOSIT_FAILED -> showForText("depositfailed", captionWrap)
            ErrorState.INVALID_VALUE -> showForText("completehighlightedfields", errorCaption)
            ErrorState.AMOUNT_LESS_THAN_MIN -> {
                showForText("amountlessthanminimum", errorCaption)

                minimumAmountLabel.visible = true
            }
            ErrorState.NO_ERROR -> return
        }
    }

    /**
     * Shrinks errorHolder from its current height (0 if absent) to 0 in 0.2 s and then detaches
     * it; each step makes amountRow update its layout.
     */
    private fun clearRequests() {
        heightAnimation?.cancel()
        heightAnimation = tween(
            setter = { value ->
                errorHolder?.height = value
                amountRow.notifyPather()
            },
            from = { errorHolder?.height ?: 0f },
            to = { 0f },
            duration = 0.2f
        ).onComplete {
            errorHolder?.detach()
        }
    }

    /**
     * Shared text styles, each built lazily on first access and reused by every instance.
     */
    companion object {
        private val labelCenterLazy = lazy {
            TextStyle(typeface = Typeface.DEFAULT, fontSize = 15f, color = ThemeColors.khaki, alignment = Gravity.Center)
        }

        val labelCenter: TextStyle get() = labelCenterLazy.value

        private val labelNaturalLazy = lazy {
            TextStyle(typeface = Typeface.DEFAULT, fontSize = 15f, color = ThemeColors.khaki, alignment = Gravity.Natural)
        }

        val labelNatural: TextStyle get() = labelNaturalLazy.value

        private val subtitleLazy = lazy {
            TextStyle(typeface = Typeface.DEFAULT, fontSize = 16f, color = ThemeColors.stone, alignment = Gravity.Natural)
        }

        val subtitle: TextStyle get() = subtitleLazy.value

        private val bodyTextLazy = lazy {
            TextStyle(typeface = Typeface.DEFAULT, fontSize = 15f, color = ThemeColors.stone, alignment = Gravity.Natural)
        }

        val bodyText: TextStyle get() = bodyTextLazy.value

        private val headingLazy = lazy {
            TextStyle(typeface = Typeface.DEFAULT_BOLD, fontSize = 22f, color = ThemeColors.ivory, alignment = Gravity.Center)
        }

        val heading: TextStyle get() = headingLazy.value

        private val boldLabelLazy = lazy {
            TextStyle(typeface = Typeface.DEFAULT_BOLD, fontSize = 15f, color = ThemeColors.graphite, alignment = Gravity.Center)
        }

        val boldLabel: TextStyle get() = boldLabelLazy.value

        private val captionWrapLazy = lazy {
            TextStyle(typeface = Typeface.DEFAULT, fontSize = 13f, color = ThemeColors.khaki, alignment = Gravity.Center, lineBreakMode = TextTruncation.WrapWord)
        }

        val captionWrap: TextStyle get() = captionWrapLazy.value

        private val errorCaptionLazy = lazy {
            TextStyle(typeface = Typeface.DEFAULT, fontSize = 13f, color = ThemeColors.peach, alignment = Gravity.Center, lineBreakMode = TextTruncation.WrapWord)
        }

        val errorCaption: TextStyle get() = errorCaptionLazy.value

        private val bodyText2Lazy = lazy {
            TextStyle(typeface = Typeface.DEFAULT, fontSize = 15f, color = ThemeColors.stone, alignment = Gravity.Natural)
        }

        val bodyText2: TextStyle get() = bodyText2Lazy.value

        private val smallTextLazy = lazy {
            TextStyle(typeface = Typeface.DEFAULT, fontSize = 11f, color = ThemeColors.stone, alignment = Gravity.Natural)
        }

        val smallText: TextStyle get() = smallTextLazy.value

        private val tinyCenterLazy = lazy {
            TextStyle(typeface = Typeface.DEFAULT, fontSize = 12f, color = ThemeColors.stone, alignment = Gravity.Center)
        }

        val tinyCenter: TextStyle get() = tinyCenterLazy.value
    }
}
