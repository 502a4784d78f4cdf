/*
 * Builds the body of an offer card from the data on its stem: a bold title row, an optional
 * subheading, a description, and a tappable terms block with a time line beneath. Subclasses
 * supply the text views and the delegate, and buildContent runs the section builders in a fixed
 * order. Each builder does nothing when no stem is set. Status display is separate: a caller sets
 * statusChanged, and updateStatus then maps the offer status string to one of four overridable
 * hooks.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.TextTruncation
import com.calbeza.gen6.ui.flowLayoutRowMaxHeight
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.util.ModuleName
import com.calbeza.sportsbook.App

/**
 * Subclasses must provide termsText, offerDesc and subHeading before buildContent runs, because
 * the section builders configure those instances and append them.
 */
abstract class AbstractOfferView(context: Context) : LayoutContainer(context), TitledView, StemAware {
    abstract var termsText: OffersTextView3
    abstract var offerDesc: OffersTextView3
    abstract var subHeading: OffersTextView3
    abstract var delegate: MembersMenuListener?
    open var statusChanged = false

    private fun addTitleSection() {
        // The stem is captured here, so the title is bound to whichever stem is set at build time;
        // with no stem, nothing is appended.
        val stem = stem ?: return

        titleContainer.percentWidth = 1f
        titleContainer.layout = flowLayoutRowMaxHeight()
        appendChild(titleContainer)

        title.textFormat = TextStyle(
            Typeface.DEFAULT_BOLD,
            14f,
            ThemeColors.dusk,
            Gravity.Left,
            TextTruncation.WrapWord,
            1.4285715f
        )
        title.autoSizeToTextHeight = true
        title.percentWidth = 1f
        title.stem = stem
        titleContainer.appendChild(title)

    }

    private fun addSubHeading() {
        val stem = stem ?: return
        // The subheading is only appended when the data holds an offerSubHeading string, so offers
        // without one get no empty row or its 7f top padding.
        if(stem.data.getString(HashedValue.offerSubHeading()) == null) return
        subHeading.paddingTop = 7f
        subHeading.textAttribute = HashedValue.offerSubHeading()
        subHeading.stem = stem
        subHeading.autoSizeToTextHeight = true
        subHeading.percentWidth = 1f
        subHeading.textFormat = TextStyle(
            Typeface.DEFAULT,
            13f,
            ThemeColors.stone,
            Gravity.Left,
            TextTruncation.WrapWord
        )
        appendChild(subHeading)
    }

    private fun addOfferDescription() {
        val stem = stem ?: return

        // The description sits in its own full-width container whose vertical layout has a bottom
        // value of 15f, which separates it from the terms block that follows.
        LayoutContainer(context).also {
            it.percentWidth = 1f
            it.layout = verticalLayout(bottom = 15f)
            appendChild(it)

            offerDesc.apply {
                paddingTop = 13f
                textFormat = TextStyle(
                    Typeface.DEFAULT,
                    12f,
                    ThemeColors.stone,
                    Gravity.Left,
                    TextTruncation.WrapWord,
                    1.5f
                )
                autoSizeToTextHeight = true
                percentWidth = 1f
                this.stem = stem
                textAttribute = HashedValue.offerDescription()
                it.appendChild(this)
            }
        }
    }
    private fun addTermsSection() {
        val stem = stem ?: return

        LayoutContainer(context).also {
            it.layout = verticalLayout(10f)
            it.percentWidth = 1f
            // The whole terms container is the tap target. The popup gets the offer id from the
            // stem captured at build time, and that id is null if the data has no offerId string.
            it.tapHandler = {
                OfferTermsPopup
                context.let { context ->
                    val popup = OfferTermsPopup(context)
                    popup.offerId = stem.data.getString(HashedValue.offerId())
                    PopupManager.PopupOps.addPopupWithDarkwash(popup)
                }
            }

            appendChild(it)

            termsText.apply {
                percentWidth = 1f
                textAttribute = HashedValue.offerTerms()
                this.stem = stem
                autoSizeToTextHeight = true
                textFormat = TextStyle(
                    Typeface.DEFAULT,
                    10f,
                    ThemeColors.stone,
                    Gravity.Left,
                    TextTruncation.WrapWord,
                    1.5f
                )
                it.appendChild(this)
            }

            // Under the terms text, a ContextualView keyed "tandctime" in the members menu module
            // is added, styled with OfferCardView2.tandcStyle.
            ContextualView(context).also { tandcTime ->
                tandcTime.percentWidth = 1f
                tandcTime.autoSizeToTextHeight = true
                tandcTime.onChanged("tandctime", ModuleName.MembersMenuModule)
                tandcTime.textFormat = OfferCardView2.tandcStyle
                it.appendChild(tandcTime)
            }
        }
    }

    fun updateStatus() {
        // The flag is cleared before the lookup, so a missing or unrecognised status still uses up
        // one statusChanged request without calling any hook.
        if(!statusChanged) return
        statusChanged = false
        val status = stem?.data
            ?.getString(HashedValue.offerStatus())
            ?.let { SubscriptionStatus2.lookup(it) } ?: return

        // Only Complete, Active, Paused and Expired reach a hook; any other value that lookup
        // returns does nothing.
        when(status) {
            SubscriptionStatus2.Complete -> { showComplete() }

            SubscriptionStatus2.Active -> { showActive() }

            SubscriptionStatus2.Paused -> { showPaused() }

            SubscriptionStatus2.Expired -> { showExpired() }

            else -> null
        }
    }

    /**
     * All four hooks are empty here, so subclasses override only the states they render.
     */
    open fun showComplete() {}

    open fun showActive() {}

    open fun showPaused() {}

    open fun showExpired() { }

    /**
     * A 1f silver separator is drawn along the bottom edge, from x 0 to App.screenWidth, whatever
     * this view's own width is.
     */
    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.drawLine(
            ThemeColors.silver,
            1f,
            Point2(0f, rect.height()),
            Point2(App.screenWidth, rect.height())
        )
    }

    /**
     * Children are appended in call order: title, subheading, description, terms. Calling this
     * twice appends the same view instances again.
     */
    fun buildContent() {
        markTransparent()
        addTitleSection()
        addSubHeading()
        addOfferDescription()
        addTermsSection()
    }
}
