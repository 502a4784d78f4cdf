/*
 * Each stem gets a child view chosen by looking up the result of HashedValue.f(stem.data) in a
 * fixed table of view classes. The chosen class is built by reflection with this container's
 * context, and the stem is then assigned to it.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.StemContainer
import com.calbeza.gen6.ui.ValidatedLayout
import kotlin.reflect.KClass
import kotlin.reflect.full.primaryConstructor

class AccountGridItemFactory(context: Context) : StemContainer(context) {

    /**
     * Each class here must have a primary constructor that takes only a Context, because it is
     * called with the context alone.
     */
    private val gridItemTypes = mapOf<String, KClass<out StemItemView>>(
        "1" to StemItemView::class,
        "2" to BadgedMenuItemView::class
    )

    override fun createChildInstance(stem: Stem): ValidatedLayout? {
        // An unknown key or a missing primary constructor turns the whole chain null, so the run
        // block reports the stem and returns null.
        return gridItemTypes[HashedValue.f(stem.data)]?.primaryConstructor?.call(context)?.also {
            it.stem = stem
        } ?: run {
            ErrorReporter.trace("Account grid item not found for SY Code: ${HashedValue.f(stem.data) ?: ""}", "stem.debugDescription")
            return null
        }
    }
}
