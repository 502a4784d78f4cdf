/*
 * Shows an image fetched over HTTP for the bound stem, and navigates when tapped. When the bytes
 * arrive, a bitmap view is sized, added and aligned, and the parent is asked to lay out again.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.gen6.net.HTTPLoader
import com.calbeza.gen6.net.HttpRequest
import com.calbeza.gen6.ui.BitmapView
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.StemView
import com.calbeza.gen6.ui.TapEvent
import com.calbeza.gen6.ui.after

class RemoteImageItem(context: Context) : StemView(context) {

    override var tapHandler: ((TapEvent) -> Unit)? = fun (tap: TapEvent) {

        // Nothing happens without a stem or when HashedValue.build returns null; otherwise the tap
        // is reported as complete first and navigation follows 0.3 later.
        stem?.let { s ->

            HashedValue.build(s.data)?.run {

                FlowLayouts.layout?.onTapCompleted()
                after(0.3f) {

                    Navigator.navigateTo(this)
                }
            }
        }
    }

    override fun createChildren() {

        HTTPLoader().apply {

            // The replace binds to the bracketed path only, not the host; if no stem is bound yet,
            // only the host is requested.
            load(DataRegistry.config.domain.toHostWithScheme() + (stem?.data?.getString(HashedValue.imageUrl) ?: "")
                .replace("{LiD}", DataRegistry.user.languageId), HttpRequest())

            onBytes = {

                val bitmapView = BitmapView(context).apply {

                    setData(it)

                    // A size from the stem wins; a missing or non-numeric value falls back to the
                    // bitmap's natural size.
                    val height = stem?.data?.getString(HashedValue.heightKey())
                        ?.toFloatOrNull() ?: naturalHeight
                    val width = stem?.data?.getString(HashedValue.widthKey())
                        ?.toFloatOrNull() ?: naturalWidth

                    this@RemoteImageItem.height = height
                    this@RemoteImageItem.width = width
                    resizeBitmap(height, width)

                    alignOps.align(this@RemoteImageItem, this)
                }

                appendChild(bitmapView)
                notifyPather()
                (parent as? LayoutContainer)?.markLayoutPending()
            }
        }
    }

    override var stem: Stem? = null
        set(value) {
            // Leaving the old stem before joining the new one keeps updates coming only from the
            // stem now shown.
            field?.removeDelegate(this)
            value?.addDelegate(this)
            field = value
        }
}
