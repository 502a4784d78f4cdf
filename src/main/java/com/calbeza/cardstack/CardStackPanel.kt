/*
 * Builds a rounded panel of cards from a Stem tree. Each visible child whose key maps to a title
 * card class is created through reflection, followed by the visible sub-children whose keys map to
 * sub-card classes. createChildren registers an App observer that sets the margin, layout and
 * width, so stem must be set before createChildren runs. Taps from tappable and link sub-cards
 * come back to onTap and onStemTapped. Both of these unsubscribe the "#IGP#" topic, pass the panel
 * to PopupManager.addPopup and remove the App observer, and onStemTapped then navigates.
 */
package com.calbeza.cardstack

import android.content.Context
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.data.SubscribeFlags
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.gen6.ui.Bounds
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.PopupComponent
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.ui.afterLayoutOnce
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.sportsbook.App
import app.theme.ThemeColors
import kotlin.reflect.full.primaryConstructor

class CardStackPanel(context: Context) : LayoutContainer(context), PopupComponent, TapListener, StemTapListener {
    /**
     * When this is null at createChildren, no observer is registered and no cards are built.
     */
    var stem: Stem? = null
    /**
     * The observer sets this to 22 or 11, and it becomes the spacing between stacked cards in the
     * vertical layout.
     */
    var verticalMargin = 0f

    override fun createChildren() {
        val s = stem
        if (s == null) {
            return
        }

        // Sizing is reapplied on every callback: usable width above 950 gives width 435 and
        // margin 22, otherwise width 310 and margin 11.
        App.addObserver(this, updater = { app -> // size the panel to the available screen space
            if (app.usableWidth > 950) {
                this.verticalMargin = 22f
                // After the first layout pass, the panel is aligned and centred vertically in its
                // parent; this is skipped when the parent is not a ValidatedLayout.
                this.layout = afterLayoutOnce(verticalLayout(spacing = verticalMargin, top = 11f, horizontalMargin = 22f)) {
                    val p = this.parent as? ValidatedLayout ?: return@afterLayoutOnce
                    ValidatedLayout.alignOps.align(p, this)
                    ValidatedLayout.alignOps.centerVertically(p, this)
                }
                this.width = 435f
            }
            else {
                this.verticalMargin = 11f
                this.layout = afterLayoutOnce(verticalLayout(spacing = verticalMargin, top = 11f, horizontalMargin = 22f)) {
                    val p = this.parent as? ValidatedLayout ?: return@afterLayoutOnce
                    ValidatedLayout.alignOps.align(p, this)
                    ValidatedLayout.alignOps.centerVertically(p, this)
                }
                this.width = 310f
            }
        })
        // Cards are built once, here, and each sub-card's width comes from this.width as it stands
        // at this moment.
        renderStems(s)
    }

    private fun renderStems(stem: Stem) {
        // Each mapped class is created with its primary constructor and the context. Only key "1"
        // yields a title card, and sub-cards need keys "1" to "5".
        val titleCards = mapOf("1" to TitleCard::class)
        val stemCards = mapOf("1" to StemTextCard::class, "2" to StemTextView::class,"3" to StemBalanceView::class, "4" to TappableCardView::class, "5" to LinkTextCard::class)
        if (stem.visibleChildren.isNotEmpty()) {
            for (child in stem.visibleChildren)
            {
                // A missing key becomes an empty string, which matches no entry, so the child is
                // skipped.
                val key = child.data[HashedValue.KEY] ?: ""
                val cls = titleCards[key]
                // This continue skips the child and all of its sub-children, so an unmapped title
                // leaves its sub-cards unrendered.
                val card = cls?.primaryConstructor?.call(context) ?: continue
                card.stem = child
                this.appendChild(card)

                for (subChild in child.visibleChildren)
                {
                    val key = subChild.data[HashedValue.KEY] ?: ""
                    val subCardClass = stemCards[key]
                    // An unmapped sub-key skips only that sub-child, and the other sub-children of
                    // the same title are still appended.
                    val subCard = subCardClass?.primaryConstructor?.call(context) ?: continue
                    // Both card kinds report taps back here, to onTap and onStemTapped.
                    if (subCard is TappableCardView) {
                        subCard.delegate = this
                    }
                    if(subCard is LinkTextCard) {
                        subCard.delegate = this
                    }
                    // These casts require every mapped sub-card class to be both StemAware and
                    // ValidatedLayout.
                    val subCard2 = (subCard as StemAware)
                    subCard2.stem = subChild
                    val subCard3 = (subCard as ValidatedLayout)
                    // Sub-cards are inset by the horizontal margin on both sides, e.g. 435 - 2 × 22 = 391.
                    subCard3.width = this.width - (22f * 2f)
                    this.appendChild(subCard3)
                }
            }
        }
    }

    override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
        graphics.fillRoundRect(rect,  ThemeColors.steel, 2f)
    }

    override fun onTap() {
        // Tappable sub-cards call this; the teardown runs in the same order as in onStemTapped,
        // but no navigation follows.
        DataRegistry.dispatcher.unsubscribe("#IGP#",SubscribeFlags.NO_GRACE_PERIOD)
        PopupManager.addPopup(this)
        App.removeObserver(this)
    }

    override fun onStemTapped(stem: Stem) {
        // A stem with no KEY value returns before any teardown, so the panel and its observer stay
        // in place.
        val nextUrl = stem.data[HashedValue.KEY] ?: return
        DataRegistry.dispatcher.unsubscribe("#IGP#",SubscribeFlags.NO_GRACE_PERIOD)
        PopupManager.addPopup(this)
        App.removeObserver(this)
        // After a 0.3 s delay, the URL is built from the configured domain with its scheme, with
        // every "www" replaced by "members", and the key appended.
        after(0.3f) {
            Navigator.navigateTo(DataRegistry.config.domain.toHostWithScheme().replace("www", "members") + nextUrl)
        }
    }
}
