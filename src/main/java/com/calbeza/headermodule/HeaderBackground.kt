/*
 * Fills the header area with one colour that every HeaderBackground instance shares through the
 * companion object. The colour is parsed from the attached stem's data the first time
 * onCreateChildren runs. createChildren makes the view full width and ties its height to the app's
 * top inset.
 */
package com.calbeza.headermodule

import android.content.Context
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.sportsbook.App
import app.theme.ThemeColors

class HeaderBackground (context: Context) : ValidatedLayout(context), StemAware {

    // Registration moves from the old stem to the new one.
    override var stem: Stem? = null
        set(value) {
            // Reassigning the same stem returns early, so the delegate is not removed and added
            // again.
            if (field == value) return
            field?.removeDelegate(this)
            field = value
            value?.addDelegate(this)
        }

    private var needsLayout = true

    companion object {
        /**
         * This is shared by all instances, so a colour parsed by one header changes what every
         * header paints.
         */
        var color: ArgbColor = ThemeColors.clear
    }


    override fun onCreateChildren() {
       // The flag limits parsing to the first call, so a stem attached or changed later does not
       // update the colour.
       if(needsLayout){
            needsLayout = false

            // The stem's colour attribute is a hexadecimal string
            stem?.let {
                // For example, "FF000000" parses to 4278190080, and toInt gives -16777216. A
                // missing or non-hex value falls back to 0. With no stem, the colour is left
                // unchanged.
                color = ArgbColor(it.data.getString(HashedValue.colorKey)?.toLongOrNull(16)?.toInt() ?: 0)
            }
        }
    }


    override fun createChildren() {
        clipsToBounds = false
        percentWidth = WidthFraction.Full.value
        App.addObserver(this) {
            // This is recomputed on each app notification: a topInset of 24 gives a height of 68.
            height = 44f + it.topInset
        }
    }


    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            graphics.fillRect(rect, color)
    }

}
