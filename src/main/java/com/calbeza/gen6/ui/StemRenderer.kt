/*
 * Builds one child view per visible child of a Stem. Each child is created by calling childType's
 * primary constructor with the context, then gets its stem set, is run through decorate and is
 * added. Assigning stem registers this renderer as that stem's delegate, so onStemAdded can build
 * further children later and place them by an optional index.
 */
package com.calbeza.gen6.ui

import android.content.Context
import android.view.ViewGroup
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.validation.Nestable
import kotlin.reflect.KClass
import kotlin.reflect.full.primaryConstructor

class StemRenderer<childT: ValidatedLayout>(context: Context): LayoutContainer(context), StemAware  where childT: StemAware {

    var childType: KClass<childT>? = null

    var baseIndex = 0

    var decorate: ((childT) -> Unit)? = null

    override var stem : Stem? = null
        set(value) {
            // Skipping an equal value avoids removing and re-adding the same delegate, and
            // otherwise the old stem drops this renderer before the new one gains it.
            if (field == value) return
            field?.removeDelegate(this)
            value?.addDelegate(this)
            field = value
        }

    override fun createChildren() {

        val stem = stem ?: return
        val type = childType ?: return

        stem.visibleChildren.forEach {

            val child = type.primaryConstructor?.call(context)
                ?: run {
                    ErrorReporter.trace("StemRenderer failed to call primaryConstructor")
                    // Because forEach is inline, this return leaves createChildren itself, so
                    // children after a failed construction are not built.
                    return
                }

            child.stem = it

            decorateChild(child)

            appendChild(child)
        }
    }

    override fun onStemAdded(stem: Stem, insertStem: Stem) {

        val type = childType ?: return

        val child = type.primaryConstructor?.call(context)
            ?: run {
                ErrorReporter.trace("StemRenderer failed to call primaryConstructor")
                return
            }

        child.stem = insertStem

        decorateChild(child)

        // The inserted stem may carry the position at which its child is placed
        val index = insertStem.data[HashedValue.INDEX]?.toIntOrNull()

        // A missing or non-numeric INDEX appends the child instead.
        if(index != null) insertChild(child, index)
        else appendChild(child)
    }

    override fun <T> insertChild(child: T, index: Int)
            where T: ViewGroup, T: Nestable, T: LayoutParticipant, T: LayoutItem {
        // Positions are shifted by baseIndex, so with baseIndex 2, index 0 lands at slot 2, while
        // appendChild gets no such shift.
        super.insertChild(child, baseIndex + index)
    }

    fun decorateChild(item: childT) {

        decorate?.invoke(item)
    }
}
