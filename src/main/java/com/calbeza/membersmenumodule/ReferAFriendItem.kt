/*
 * Referral banner row: a dropdown image and a gradient overlay sit behind two offer texts, and all
 * of them follow one Stem. Setting stem passes it on to both text views before storing it. Both
 * getter and setter clamp the size, so height never reads below maxHeight and width never reads
 * above maxWidth. On each layout pass, onLayoutRequested sizes the texts to width minus textInset
 * and fits the arrow and overlay to the bounds before the padded layout runs.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.BitmapView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.afterLayout
import com.calbeza.gen6.ui.paddedLayout
import com.calbeza.gen6.ui.verticalLayout
import app.theme.ThemeColors

internal class ReferAFriendItem(context: Context) : LayoutContainer(context), StemAware {

    var maxWidth: Float = 500f
    var maxHeight: Float = 87f
    var textInset: Float = 171f


    private val textContainer = LayoutContainer(context)
    private val offerText = OrderedOffersTextView(context)
    private val bannerText = OffersTextLabel(context)
    private val dropdownArrow = BitmapView(context)
    private val dropdownOverlay = GradientBackground(context)

    /**
     * Example: with maxHeight 87, a stored height of 40 reads back as 87, and setting 120 stores
     * 120.
     */
    override var height : Float
        get() {
            val super_height = super<LayoutContainer>.height
            if(super_height < maxHeight) {
                return maxHeight
            }
            return super<LayoutContainer>.height
        }
        set(value) {if(value < maxHeight) super<LayoutContainer>.height = maxHeight else super<LayoutContainer>.height = value}

    /**
     * Example: with maxWidth 500, setting 640 stores 500, while setting 300 stores and reads 300.
     */
    override var width: Float
        get() {
            val super_width = super<LayoutContainer>.width
            if(super_width < maxWidth) {
                return super_width
            }
            return maxWidth
        }
        set(value) {if(value < maxWidth) super<LayoutContainer>.width = value else super<LayoutContainer>.width = maxWidth}

    override var stem: Stem? = null
        set(value) {
            offerText.stem = value
            bannerText.stem = value
            field = value
        }

    override fun createChildren() {
        // The afterLayout callback marks the layout dirty again after each padded layout pass.
        layout = afterLayout(paddedLayout(2f, 12f, 5f, 15f)) { markLayoutDirty() }
        percentWidth = WidthFraction.Full.value

        dropdownArrow.name = "membersmenumodule/Members-Dropdown.png"
        // The arrow and the overlay are left out of layout and are placed by hand in
        // onLayoutRequested.
        dropdownArrow.includeInLayout = false
        appendChild(dropdownArrow)

        dropdownOverlay.includeInLayout = false
        dropdownOverlay.markTransparent()
        appendChild(dropdownOverlay)

        textContainer.layout = verticalLayout(bottom = 5f)
        offerText.textFormat = TextStyle(Typeface.DEFAULT, 10f, ThemeColors.mahogany, Gravity.Left)
        offerText.textAttribute = HashedValue.offerTextAttribute()
        offerText.offerTextOrder = ReferralItem.ReferAFriendAllCaps.order
        offerText.autoSizeToTextHeight = true
        offerText.autoSizeToTextWidth = true
        textContainer.appendChild(offerText)
        appendChild(textContainer)

        bannerText.autoSizeToTextHeight = true
        bannerText.textFormat = TextStyle(Typeface.DEFAULT_BOLD, 13f, ThemeColors.snow, Gravity.Left, lineSpacing = 7f)
        bannerText.textAttribute = HashedValue.offerTextAttribute()
        bannerText.offerTextOrder = ReferralItem.BannerInviteFriends.order
        appendChild(bannerText)
    }

    override fun onLayoutRequested() {
        // Both texts get the width left after textInset, so a width of 500 leaves 329.
        bannerText.width = width - textInset
        textContainer.width = width - textInset

        // Puts the image's bottom-right corner on the item's bottom-right corner: a naturalWidth
        // of 520 with a width of 500 gives x = -20.
        dropdownArrow.x = -(dropdownArrow.naturalWidth - width)
        dropdownArrow.y = -(dropdownArrow.naturalHeight - height)

        dropdownOverlay.height = height
        dropdownOverlay.width = width
        super.onLayoutRequested()
    }
}
