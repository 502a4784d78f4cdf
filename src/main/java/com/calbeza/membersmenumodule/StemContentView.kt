/*
 * Stem container whose createChildInstance turns a stem into a full-width child view. It picks the
 * class by hashing the stem's data and looking the hash up in ComponentRegistry, and falls back to
 * MembersMenuItem. After each layout pass it copies the parent's width when the parent is a
 * ValidatedLayout.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.QuartEasings
import com.calbeza.gen6.ui.StemContainer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.afterLayout
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.ui.verticalLayout
import kotlin.reflect.full.primaryConstructor

class StemContentView (context: Context): StemContainer(context) {

    companion object {
        val leftTextFormat = TextStyle(Typeface.DEFAULT, 14f, ThemeColors.gunmetal, Gravity.Left)
    }

    override fun createChildren() {

        layout = afterLayout(verticalLayout()) {
            val p = parent as? ValidatedLayout ?: return@afterLayout
            width = p.width
        }

        super.createChildren()

        // Alpha tweens from 0 to 1 over 0.2 with quartInOut each time children are created.
        tween({ alpha = it }, { 0f }, { 1f }, 0.2f, QuartEasings.quartInOut)
    }

    override fun createChildInstance(stem: Stem): ValidatedLayout? {
        val factory = ComponentRegistry.registry[HashedValue.f(stem.data) ?: ""]
        // A registered class needs a primary constructor that takes exactly one Context; a null
        // hash or an unknown key gives no factory, so the fallback is used.
        val view = factory?.primaryConstructor?.call(context)
        val item = if (view is ValidatedLayout) view else MembersMenuItem(context)
        item.percentWidth = WidthFraction.Full.value
        return item
    }

}
