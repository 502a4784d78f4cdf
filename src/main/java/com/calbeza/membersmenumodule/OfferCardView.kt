/*
 * Shows one offer as a card: a title area, text fields and a bold label whose tap follows the
 * offer's deferred link, above a thin silver line. The card listens to its Stem for attribute
 * updates and marks statusChanged when a status value arrives. It removes the label once the offer
 * is expired or complete. Content is built only if a stem is set before createChildren runs.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.ui.afterLayoutOnce
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.sportsbook.App

class OfferCardView(context: Context) : AbstractOfferView(context), TitleContainer{
    override var delegate: MembersMenuListener? = null
    override var titleContainerWidth = 0f
    override var statusChanged = false
    override var stem: Stem? = null
        set(value) {
            // Assigning the same stem does nothing; otherwise the card leaves the old stem before
            // joining the new one, so only the current stem sends it updates.
            if (field == value) return

            field?.run { removeDelegate(this@OfferCardView) }
            value?.run { addDelegate(this@OfferCardView) }
            field = value
        }
    override var title = OffersTextView(context)
    override var titleContainer = LayoutContainer(context)
    private val stemButton = MembersMenuBoldLabel(context)
    override var subHeading = OffersTextView3(context)
    override var offerDesc = OffersTextView3(context)
    override var termsText = OffersTextView3(context)

    override fun onAttributesSet(stem: Stem, updateData: AttributeSet) {
        // Any non-null status string, even an unchanged one, sets the flag; a missing status
        // leaves the flag as it was.
        when (updateData.getString(HashedValue.statusKey())) {
            null -> {}
            else -> statusChanged = true
        }
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        // The line runs to App.screenWidth rather than to the card's own width.
        graphics.drawLine(ThemeColors.silver, 1.0f, Point2(0f, rect.height()), Point2(App.screenWidth, rect.height()))
    }

    override fun onCreateChildren() {
        updateStatus()
    }

    override fun createChildren() {
        stem?.let { currentStem ->
            layout = afterLayoutOnce(
                verticalLayout(
                    horizontalMargin = 15f,
                    top = 10f,
                    spacing = 42f,
                    bottom = 10f
                )
            ) {
                // Runs once after the first layout pass, when the title container's width is
                // known.
                titleContainerWidth = titleContainer.width
                statusChanged = true
            }
            buildContent()
            stemButton.apply {
                tapHandler = {
                    val attributes = currentStem.data
                    val message = HashedValue.deferredLinkJumpMessage(attributes)
                    message?.run {
                        this@OfferCardView.delegate?.onSecondaryClick()
                        after(0.5f) {
                            Navigator.navigateTo(message, null)
                        }
                    }
                }
                stem = currentStem
            }
            appendChild(stemButton)
        }
    }

    override fun refresh() {
        super<TitleContainer>.refresh()
    }
    override fun applyTitleLayout() {
        delegate?.onStemUpdated()
    }
    override fun showActive() {}
    override fun showExpired() {
        stemButton.detach()
    }
    override fun showComplete() {
        stemButton.detach()
    }
    override fun showPaused() {}

}
