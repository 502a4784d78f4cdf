/*
 * Shows a single bundled welcome image. On each App observer call it sizes the view to the usable
 * screen and places the image inside it, and the observer is removed on detach.
 */
package com.calbeza.startupmodule

import android.content.Context
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.BitmapView
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.sportsbook.App

class WelcomeScreenView2(context: Context) : ValidatedLayout(context), StemAware {

    override var stem: Stem? = null

    override fun createChildren() {
        val image = BitmapView(context).apply {
            name = "startupmodule/WelcomeScreen/RAF_Welcome_Page_Mobile.png"
        }
        appendChild(image)

        App.addObserver(this) {
            width = it.usableWidth
            height = it.heightDp
            // y is assigned after align, so it is the final vertical position, and it reads the
            // height just set. Example: with heightDp 800, naturalHeight 400 and topInset 24, y =
            // 24 + (-200 + 400 + 50) = 274.
            alignOps.align(this, image)
            // Centres the image vertically, shifted down by 50 below the top inset
            image.y = it.topInset + (- image.naturalHeight / 2 + height / 2 + 50)
        }
    }

    override fun onDetachedFromWindow() {
        App.removeObserver(this)
        super.onDetachedFromWindow()
    }

}
