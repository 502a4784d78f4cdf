/*
 * Loads an image from a URL in the stem's data, shows it as a BitmapView child, and sizes itself
 * from the stem's dimensions or from the image's natural size. createChildren starts the HTTP load
 * and installs a tap handler. When the bytes arrive, the bitmap is appended, imageChanged is set
 * and markNeedsCreate is called, so onCreateChildren applies the size. The stem setter moves this
 * view's delegate registration from the old stem to the new one.
 */
package com.calbeza.headermodule

import android.content.Context
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.net.HTTPLoader
import com.calbeza.gen6.net.HttpRequest
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.gen6.ui.BitmapView
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.ValidatedLayout

class StemImageView(c: Context) : ValidatedLayout(c), StemAware {

    override var stem: Stem? = null
    set(value) {
        if (field == value) return
        field?.removeDelegate(this)
        field = value
        value?.addDelegate(this)
    }

    var image: BitmapView? = null
    /**
     * Cleared in onCreateChildren, so sizing runs once per loaded image.
     */
    var imageChanged = false

    override fun onCreateChildren() {

        if (!imageChanged) { return }

        imageChanged = false

        // Sizes from the stem win; otherwise the image's natural size is used
        var h = stem?.data?.getString(HashedValue.height)?.toFloat() ?: 0f
        val ih = image?.naturalHeightNoPd ?: 0f
        // The negated comparison also catches NaN; a stem height of "0" or "-5" falls back to the
        // natural height.
        if (!(h > 0f)) h = ih

        height = h

        var w = stem?.data?.getString(HashedValue.width)?.toFloat() ?: 0f
        val iw = image?.naturalWidthNoPd ?: 0f
        if (!(w > 0f)) w = iw

        width = w

        // resizeBitmap takes height first, then width.
        image?.resizeBitmap(h, w)
    }

    override fun createChildren() {
        HTTPLoader().apply {
            load(
                "${DataRegistry.config.domain.toHostWithScheme()}${(stem?.data?.getString(HashedValue.imageUrl) ?: "").replace("{LiD}", DataRegistry.user.languageId)}",
                HttpRequest()
            )
            onBytes = {
                BitmapView(context).apply {
                    setData(it)
                    this@StemImageView.image = this
                    this@StemImageView.imageChanged = true
                    this@StemImageView.appendChild(this)
                }.also {
                    markNeedsCreate()
                    notifyPather()
                }

            }
        }

        tapHandler = setTapHandler@{

            val attributes = stem?.data ?: return@setTapHandler

            HashedValue.tapLink(attributes)?.let {
                Navigator.navigateTo(it)
                return@setTapHandler
            }

            val sportName = attributes.getString(HashedValue.subdomain) ?: return@setTapHandler
            val path = attributes.getString(HashedValue.urlPath) ?: return@setTapHandler

            // Without a tap link, both subdomain and urlPath are needed; "www" in the domain is
            // replaced by the subdomain.
            Navigator.navigateTo("${DataRegistry.config.domain.toHostWithScheme().replace("www", sportName)}$path")
        }
    }
}
