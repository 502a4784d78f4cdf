/*
 * Shows a card-issuer image fetched over HTTP above a localized notice line, with a 19-unit gap
 * between them. Setting imageKey marks a load as pending and asks for the children to be created
 * again. onCreateChildren then runs that load once, and createChildren also loads the current key.
 * The downloaded bytes go into the BitmapView and the layout is marked dirty, so onLayoutRequested
 * can size the view from the image's natural dimensions.
 */
package com.calbeza.quickdepositmodule

import android.content.Context
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.net.HTTPLoader
import com.calbeza.gen6.net.HttpRequest
import com.calbeza.gen6.ui.AttributedTextView
import com.calbeza.gen6.ui.BitmapView
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.util.ModuleName
import java.util.Locale

internal class CardIssuerNoticeView(context: Context) : ValidatedLayout(context) {

    var imageKey = ""
        set(value) {
            // Assigning the same key again returns here, so it neither reloads the image nor
            // rebuilds the children.
            if (field == value) return

            field = value
            imageLoadPending = true
            markNeedsCreate()
        }

    private val image = BitmapView(context)
    private val noticeText = AttributedTextView(context)
    private var imageLoadPending = false

    override fun onLayoutRequested() {
        image.height = image.naturalHeight
        image.width = image.naturalWidth
        // Total height is the image, the text and the 19-unit gap: an image 60 high and text 30
        // high give 109.
        this.height = image.naturalHeight + noticeText.formatter.height + 19f
        noticeText.width = width

        alignOps.align(this, image)
        alignOps.placeBelow(image, noticeText, 19f)
    }

    private fun loadImage(url: String) {
        // The key "NONE" means no image, so no request is made.
        if (url == "NONE") return

        val imageUrl = DataRegistry.config.domain.toHostWithScheme() + "/sportsbook-static/app/quickdeposit/" + url.lowercase(Locale.ROOT) + "@3x.png"

        HTTPLoader().apply {
            load(imageUrl, HttpRequest())
            onBytes = {
                image.setData(it)
                markLayoutDirty()
                image.notifyPather()
            }
        }
    }

    override fun onCreateChildren() {
        if (imageLoadPending && imageKey.isNotEmpty()) {
            val key = imageKey
            // The flag is cleared before loading, so later create passes skip the load until
            // imageKey changes again.
            imageLoadPending = false
            loadImage(key)
        }
    }

    override fun createChildren() {
        percentWidth = WidthFraction.Full.value
        if (imageKey.isNotEmpty()) loadImage(imageKey)

        noticeText.onChanged("youmayberedirectedtocardissuerwebsitetoauthenticate", ModuleName.QuickDepositModule)
        noticeText.textFormat = QuickDepositSection.smallText
        noticeText.percentWidth = WidthFraction.Full.value
        noticeText.autoSizeToTextHeight = true

        appendChild(image)
        appendChild(noticeText)
    }
}
