/*
 * Shows the offer views for the offers topic stem, choosing each view class from a page-type
 * registry. It adds a placeholder row when nothing is counted and a selection bar at the top when
 * more than one eligible offer exists. createChildren only requests offers; the callback
 * refreshOffers loads the stem, places the placeholder or bar, builds the children and fades the
 * list in. eligibleCount is read and changed by onStemAdded, onEligibleRemoved,
 * createChildInstance and hasMultipleEligibleStems. Taps reported by child views are forwarded to
 * the ActionHandler delegate.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.data.SubscribeFlags
import com.calbeza.gen6.data.User
import com.calbeza.gen6.data.UserChangeListener
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.QuartEasings
import com.calbeza.gen6.ui.StemContainer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.TextTruncation
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.afterLayoutOnce
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.ui.verticalLayout
import kotlin.reflect.full.primaryConstructor
import app.theme.ThemeColors

class OffersTopicView(context: Context): StemContainer(context), MembersMenuListener, UserChangeListener {

    var delegate: ActionHandler? = null

    private var eligibleCount = 0
    private var offer: OfferCardView2? = null
    private var selectionBar: ActiveMessageView? = null
    private var placeholder: EmptyFreeBetsRow? = null

    /**
     * Limits revealing to once per validator cycle: the first scroll event sets this flag, and the
     * deferred callback clears it.
     */
    private var revealed = false

    override fun createChildren() {
        Navigator.requestOffers { refreshOffers() }
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)

        if(!revealed) {
            revealVisibleChildren(t.toFloat(), height.toFloat())

            revealed = true

            DataRegistry.validator.invokeLater {
                revealed = false
            }
        }
    }

    override fun onActiveChanged(user: User, isActive: Boolean) {
        if(!isActive) {
            // When the user becomes inactive, the offers topic is unsubscribed with the
            // no-grace-period flag.
            DataRegistry.dispatcher.unsubscribe(MenuTopic.OFFERSTOPIC.value, SubscribeFlags.NO_GRACE_PERIOD)
        }
    }

    override fun createChildInstance(stem: Stem): ValidatedLayout? {
        // Offer views are built from the class registered for the stem's page type
        val view = MembersMenuPageRegistry.pageTypes[stem.data[HashedValue.pageType]]
            ?.primaryConstructor?.call(context) as AbstractOfferView?
        if(view == null) {
            // When no class is registered for the page type, the page type is traced (empty if
            // absent) and no view is created for the stem.
            ErrorReporter.trace("Offer not found for SY Code: " + (stem.data[HashedValue.pageType] ?: ""))
            return null
        }
        view.delegate = this
        view.percentWidth = WidthFraction.Full.value
        // Views created once more than one eligible stem is counted show their select button
        // immediately.
        if(eligibleCount > 1) (view as? SelectButtonState)?.renderSelectButton = true
        return view
    }

    override fun onStemAdded(stem: Stem, insertStem: Stem) {
        // Any placeholder is removed as soon as a stem is added.
        placeholder?.detach()
        if(insertStem.isEligibleStem()) {
            eligibleCount += 1
            // Only the step from one to two eligible stems adds the bar and switches on buttons
            // for existing children; views created later get the button in createChildInstance.
            if(eligibleCount == 2) {
                addSelectionBar()
                children.forEach {
                    (it as? SelectButtonState)?.renderSelectButton = true
                }
            }
        }
        super.onStemAdded(stem, insertStem)
    }

    override fun onStemRefreshed() = updateSingleStem()

    override fun onStemReset() = updateSingleStem()

    override fun onStemUpdated() = updateSingleStem()

    /**
     * The three secondary events all forward to onSecondaryAction; the elvis to Unit keeps the
     * expression typed Unit when no delegate is set.
     */
    override fun onSecondaryChanged() = delegate?.onSecondaryAction() ?: Unit

    override fun onSecondaryTap() = delegate?.onSecondaryAction() ?: Unit

    override fun onSecondaryClick() = delegate?.onSecondaryAction() ?: Unit

    override fun onPrimaryTap() = delegate?.onPrimaryAction() ?: Unit

    override fun onOffersCleared() = updateSingleStem()

    override fun onEligibleRemoved() {
        // The count drops only while a selection bar is held. For example, with 2 eligible offers
        // and one removed, the count becomes 1 and the select buttons are hidden.
        if(selectionBar != null) {
            eligibleCount -= 1
            if(eligibleCount <= 1) hideSelectButtons()
        }
    }

    override fun onOfferRemoved() {
        updateSingleStem()
        offer = null
    }

    override fun onOfferAttached(offerView: OfferCardView2) {
        offer = offerView
    }

    override fun detach() {
        super.detach()
        // Keep the attached offer and the selection bar at the top
        offer?.let {
            // The offer is reinserted before the bar, so the bar ends at index 0 with the offer
            // below it; the second super.detach runs only when a bar exists.
            it.detach()
            selectionBar?.detach()

            insertChild(it, 0)
            selectionBar?.let { bar ->
                insertChild(bar, 0)
                super.detach()
            }
        }
    }

    private fun hideSelectButtons() {
        selectionBar?.let {
            // The bar is detached but the reference is kept, so selectionBar stays non-null
            // afterwards.
            it.detach()
            children.forEach { child ->
                (child as? SelectButtonState)?.renderSelectButton = false
            }
        }
    }

    private fun updateSingleStem() {
        stem?.apply {
            // A placeholder is appended whenever the stem has exactly one visible child.
            if(visibleChildren.size == 1) addPlaceholder()
        }
    }

    private fun hasMultipleEligibleStems(): Boolean {
        if(stem == null) return false

        stem?.apply {
            // Eligible visible children are added onto the current eligibleCount, and the result
            // is true when the total exceeds 1.
            visibleChildren.forEach {
                if(it.isEligibleStem()) eligibleCount += 1
            }
            return eligibleCount > 1
        }
        return false
    }

    private fun addPlaceholder() {
        appendChild(EmptyFreeBetsRow(context).apply {
            percentWidth = 1f
            placeholder = this
        })
    }

    private fun addSelectionBar() {
        insertChild(ActiveMessageView(context).apply {
            percentWidth = 1f
            selectionBar = this
        }, 0)
    }

    private fun refreshOffers() {
        stem = DataRegistry.stemStore.getStem(MenuTopic.OFFERSTOPIC.value)

        var stems = 0

        if(stem != null) {
            stem?.apply {
                visibleChildren.forEach {
                    // Children whose userMsgPageType is "6" are skipped unless the config value
                    // freebetsAvailable is "1". For example, two children with one of type "6" and
                    // the flag "0" give a count of 1.
                    if(it.data[HashedValue.userMsgPageType] == "6" && DataRegistry.configHolder?.getString(HashedValue.freebetsAvailable) != "1") return@forEach
                    stems++
                }
            }
        }

        if(stems == 0) {
            addPlaceholder()
        }
        else {
            if (hasMultipleEligibleStems()) addSelectionBar()
        }

        // Child views are built from the stem only after the placeholder or bar has been placed.
        super.createChildren()

        // The wrapped layout runs its block once after the first layout, revealing children within
        // the grandparent's height from offset 0.
        layout = afterLayoutOnce(verticalLayout()) {
            parent?.parent?.apply {
                revealVisibleChildren(0f, height.toFloat())
            }
        }
        // Fades alpha from 0 to 1 over 0.2 with a quartic in-out easing.
        tween({ alpha = it }, { 0f }, { 1f }, 0.2f, QuartEasings.quartInOut)
    }

    private fun Stem.isEligibleStem(): Boolean {
        data[HashedValue.userMsgPageType]?.let {
            if (it == "4") {
                // A stem is eligible only with userMsgPageType "4" and offerStatus "1" or "2"; a
                // missing page type gives false.
                return (data[HashedValue.offerStatus] == "1" || data[HashedValue.offerStatus] == "2")
            }
        }
        return false
    }

    private fun revealVisibleChildren(scrollY: Float, scrollViewHeight: Float) {
        children.forEach {
            (it as? MenuItemListener)?.apply {
                // Children starting above the scroll offset are skipped, and the rest refresh only
                // when their bottom edge is within the viewport. For example, with scrollY 100 and
                // height 500, y 200 with height 100 ends at 300, which is at most 600, so it
                // refreshes; y 550 with height 100 ends at 650 and does not.
                if(y < scrollY) return@forEach

                if((y + height) <= (scrollY + scrollViewHeight)) {
                    refresh2()
                }
            }
        }
    }

    companion object {
        /**
         * The style is created on first access and the same instance is reused.
         */
        private val lazyTextStyle = lazy {
            TextStyle(Typeface.DEFAULT, 12f, ThemeColors.stone, Gravity.Left, TextTruncation.WrapWord, 1.6666666f)
        }

        val textStyle: TextStyle get() = lazyTextStyle.value
    }

}
