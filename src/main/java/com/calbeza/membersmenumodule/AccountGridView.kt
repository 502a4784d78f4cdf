/*
 * Builds a grid of members-menu item views and draws a one-pixel fog-colored line along its top
 * edge. For each stem passed to createChildInstance, the stem's SY code picks a view class from
 * gridItemFactories, whose primary constructor is called with the context before the stem is
 * attached. A code with no entry is reported and gives no child.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemContainer
import com.calbeza.gen6.ui.ValidatedLayout
import kotlin.reflect.KClass
import kotlin.reflect.full.primaryConstructor

internal class AccountGridView(context: Context) : StemContainer(context) {
    override fun createChildren() {
        markTransparent()
        super.createChildren()
    }

    private val origin = Point2(0f, 0f)
    private val size = Point2(0f, 0f)

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        // size.y stays 0, so the line runs from (0,0) to (width,0); both points are reused fields,
        // so no new points are made on each paint.
        size.x = width
        graphics.drawLine(ThemeColors.fog, 1f, origin, size)
    }

    // Item view classes keyed by the stem's SY code
    private val gridItemFactories: Map<String, KClass<out MembersMenuItemView>> = mapOf(
        "1" to TappableGridItem::class,
        "2" to LogoutMenuItem::class,
        "13" to PreferenceGatedItem::class,
    )

    override fun createChildInstance(stem: Stem): ValidatedLayout? {
        // A code with no entry, such as "5", leaves factory null, so item is null as well.
        val factory = gridItemFactories[stem.data[HashedValue.syCode()]]?.primaryConstructor
        val item = factory?.call(context)
        // Reports the miss, printing an empty code when the stem has none, and null is still
        // returned below.
        item ?: ErrorReporter.trace("Account grid item not found for SY Code: " + stem.data[HashedValue.syCode()].orEmpty(), "stem.debugDescription")
        item?.stem = stem
        return item
    }
}
