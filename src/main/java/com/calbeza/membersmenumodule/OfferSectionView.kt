/*
 * Builds one offer section: buildContent fills the shared content, then an action row gets a
 * verify link and, when the stem has detail text, a detail link. Assigning a stem moves this
 * view's delegate registration from the old stem to the new one. A topic-key update sets
 * statusChanged, which requests re-creation. onCreateChildren calls updateStatus on every pass but
 * builds the rows only once. The first layout pass records the title container's width and sets
 * statusChanged.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.afterLayoutOnce
import com.calbeza.gen6.ui.horizontalLayout
import com.calbeza.gen6.ui.verticalLayout

internal class OfferSectionView(
    context: Context,
) : AbstractOfferView(context), TitleContainer {

    override var stem: Stem? = null
        set(value) {
            // Unregistering from the previous stem stops a replaced stem from still calling into
            // this view.
            field?.removeDelegate(this)
            field = value
            value?.addDelegate(this)
        }

    override var delegate: MembersMenuListener? = null

    override var title: OffersTextView = OffersTextView(context)
    override var subHeading = OffersTextView3(context)

    override var titleContainer = LayoutContainer(context)
    override var titleContainerWidth = 0f

    override var offerDesc = OffersTextView3(context)
    override var termsText = OffersTextView3(context)
    private val verifyLink = MembersMenuBoldLabel(context)

    override var statusChanged = false
        set(value) {
            // Re-creation is requested only when the value actually flips, so assigning true while
            // it is already true requests nothing.
            if (value != field) markNeedsCreate()
            field = value
        }

    private var built = false
    private var detailLabel: MembersMenuBoldLabel? = null

    /**
     * Complete and expired states both remove the verify and detail links, while the paused and
     * active states leave them in place.
     */
    override fun showComplete() {
        verifyLink.detach()
        detailLabel?.detach()
    }

    override fun showPaused() {}

    override fun showActive() {}

    override fun showExpired() {
        verifyLink.detach()
        detailLabel?.detach()
    }

    override fun onAttributesSet(stem: Stem, updateData: AttributeSet) {
        if (updateData.getString(HashedValue.topicKey) != null) {
            statusChanged = true
        }
    }

    override fun onCreateChildren() {
        // This runs before the null and built checks, so status is refreshed on every pass, even
        // when there is no stem or the rows already exist.
        updateStatus()
        val stem = stem ?: return

        // Guards against later re-creation passes, such as those from statusChanged, appending
        // duplicate action rows.
        if (built) return

        buildContent()

        val ctx = context
        val actionRow = LayoutContainer(ctx).apply {
            percentWidth = 1f
            layout = horizontalLayout(spacing = 18f)
        }
        appendChild(actionRow)

        verifyLink.apply {
            this.stem = stem
            tapHandler = {
                val verifyTopic = DataRegistry.stemStore.getStem("VERIFYURL")
                val verifyText = verifyTopic?.data?.getString(HashedValue.textKey)
                val verifyPath = verifyTopic?.data?.getString(HashedValue.pathKey)
                if (verifyText != null && verifyPath != null) {
                    delegate?.onSecondaryTap()
                    Navigator.navigateTo(
                        DataRegistry.config.domain.toHostWithScheme().replace("www", verifyText) + verifyPath,
                    )
                } else {
                    ErrorReporter.trace("Topic ID VERIFYURL missing from MembersMenuAPI response")
                }
            }
            actionRow.appendChild(this)
        }

        val detailText = stem.data.getString(HashedValue.detailKey)
        // The detail link is added only for non-empty detail text. Its tap handler rereads the
        // key, so it navigates to whatever value is current at tap time.
        if (!detailText.isNullOrEmpty()) {
            detailLabel = MembersMenuBoldLabel(ctx).apply {
                textAttribute = HashedValue.detailKey
                this.stem = stem
                tapHandler = {
                    stem.data.getString(HashedValue.detailKey)?.let { url ->
                        Navigator.navigateTo(url)
                    }
                }
                actionRow.appendChild(this)
            }
        }

        built = true
    }

    override fun createChildren() {
        // The block runs once, after the first layout. It stores the title container's measured
        // width, then sets statusChanged, which requests re-creation unless the flag is already
        // true.
        layout = afterLayoutOnce(verticalLayout(spacing = 42f, top = 15f, bottom = 10f)) {
            titleContainerWidth = titleContainer.width
            statusChanged = true
        }
    }

    override fun applyTitleLayout() {
        // Title layout changes are forwarded to the delegate as a stem update.
        delegate?.onStemUpdated()
    }
}
