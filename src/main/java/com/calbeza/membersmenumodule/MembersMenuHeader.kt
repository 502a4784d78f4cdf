/*
 * Builds a full-width vertical container from a stem. The stem's data sets the container's
 * margins. Each visible child stem whose type value maps to a known item class is built by
 * reflection, given that child stem, and appended in order. Setting stem moves the delegate
 * registration from the old stem to the new one. createChildren does nothing until a stem is
 * assigned.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.verticalLayout
import app.theme.ThemeColors
import kotlin.reflect.KClass
import kotlin.reflect.full.primaryConstructor

class MembersMenuHeader(context: Context) : LayoutContainer(context), StemAware {

    override var stem: Stem? = null
        set(value) {
            // Unregisters from the previous stem before registering with the new one, so the
            // container does not stay a delegate of a stem it no longer shows.
            field?.removeDelegate(this)
            value?.addDelegate(this)
            field = value
        }

    /**
     * A child whose type is not a key here, including one with no type (looked up as an empty
     * string), is skipped.
     */
    private val itemTypes: Map<String, KClass<out MembersMenuItem>> = mapOf(
        "1" to StemListView::class,
        "2" to MembersMenuSection::class,
    )

    override fun createChildren() {
        val stem = this.stem ?: return

        percentWidth = WidthFraction.Full.value


        val layoutTop = stem.data[HashedValue.topMargin]?.toFloatOrNull() ?: 0f
        val layoutBottom = stem.data[HashedValue.bottomMargin]?.toFloatOrNull() ?: 0f
        val layoutLeft = stem.data[HashedValue.leftMargin]?.toFloatOrNull() ?: 0f
        val layoutRight = stem.data[HashedValue.rightMargin]?.toFloatOrNull() ?: 0f


        // The margins are passed in bottom, left, top, right order.
        layout = verticalLayout(layoutBottom, layoutLeft, layoutTop, layoutRight)

        for (child in stem.visibleChildren){
            val type = child.data[HashedValue.type] ?: ""

            // Each mapped class needs a primary constructor that takes only a Context, or call
            // throws. The child stem is set before appendChild.
            itemTypes[type]?.primaryConstructor?.call(context)?.also {
                it.stem = child
                appendChild(it)
            }
        }
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {

     graphics.fillRect(rect, ThemeColors.gunmetal)
    }

    /**
     * Base type for the header's items, so every built item is a container that can be given a
     * stem.
     */
    abstract class MembersMenuItem(context: Context) : LayoutContainer(context), StemAware
}
