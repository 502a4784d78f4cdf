/*
 * Builds a flow-laid-out row of child views from a stem's visible children, painted over a
 * gunmetal fill. Each child's Type picks a view class from typeMap. That class is created by
 * reflection with the context and given the child stem and this view's height. Padding values come
 * from the stem's own data. The stem setter moves this view's delegate registration from the old
 * stem to the new one.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemView
import com.calbeza.gen6.ui.WidthFraction
import app.theme.ThemeColors
import kotlin.reflect.KClass
import kotlin.reflect.full.primaryConstructor

class StemListView(context: Context) : MembersMenuHeader.MembersMenuItem(context) {
    override var stem : Stem? = null

        set(value) {
            // Unregistering from the previous stem leaves only the current stem able to notify
            // this view.
            field?.let {
                it.removeDelegate(this)
            }

            value?.addDelegate(this)
            field = value
        }

    /**
     * Keys are Type values; a child with any other Type, or with none, is skipped.
     */
    private val typeMap: Map<String, KClass<out StemView>> = mapOf(
        "1" to RemoteImageItem::class,
        "3" to StemBarView::class,
    )

    override fun createChildren() {
        val stem = stem ?: return

        percentWidth = WidthFraction.Full.value

        // A missing or non-numeric padding value falls back to 0.
        val padTop = stem.data[HashedValue.PaddingTop]?.toFloatOrNull() ?: 0f
        val padLeft = stem.data[HashedValue.PaddingLeft]?.toFloatOrNull() ?: 0f
        val padRight = stem.data[HashedValue.PaddingRight]?.toFloatOrNull() ?: 0f
        val padBottom = stem.data[HashedValue.PaddingBottom]?.toFloatOrNull() ?: 0f
        val padX = stem.data[HashedValue.PaddingX]?.toFloatOrNull() ?: 0f

        layout = FlowLayouts.createFlowLayout(padLeft, padX, padRight, padTop, padBottom)

        stem.visibleChildren.forEach { childStem ->

            val type = childStem.data[HashedValue.Type] ?: ""

            val kClass = typeMap[type] ?: return@forEach

            // Reflection calls the primary constructor with the context alone; a class without a
            // primary constructor is skipped.
            val view = kClass.primaryConstructor?.call(context) ?: return@forEach

            view.stem = childStem

            // Each child copies this view's height as it stands at build time.
            view.height = height

            // A child with a numeric Order value is inserted at that index. A child without one goes to
            // index 0, ahead of children added before it.
            val viewInserted = view.stem?.data?.get(HashedValue.Order)?.toIntOrNull()?.let { order ->
                insertChild(view, order)
                true
            } ?: false

            if (!viewInserted) {
                insertChild(view, 0)
            }
        }
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect,ThemeColors.gunmetal)
    }
}
