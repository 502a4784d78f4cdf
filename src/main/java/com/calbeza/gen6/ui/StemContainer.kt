/*
 * Builds and keeps child layouts that mirror a Stem's children. Setting stem moves delegate
 * registration from the old stem to the new one, so stem changes reach this container through the
 * onStem callbacks. createChildren makes one child per visible child through createChildInstance,
 * which subclasses override; the default reports a trace and returns null, so nothing is added.
 * Insert positions are offset by baseIndex so that stem indexes land after children the container
 * places first.
 */
package com.calbeza.gen6.ui

import android.content.Context
import android.view.ViewGroup
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.validation.Nestable

open class StemContainer(context: Context) : LayoutContainer(context), StemAware {

    override var stem: Stem? = null
        set(value) {
            if (field == value) {
                return
            }

            // Unregistering from the old stem before registering with the new one means callbacks
            // come from one stem only.
            field?.removeDelegate(this)
            value?.addDelegate(this)

            field = value
        }

    var baseIndex = 0

    final override fun onAttributesSet(stem: Stem,
                                       attributes: AttributeSet) {
        super<StemAware>.onAttributesSet(stem, attributes)
    }

    open fun createChildInstance(stem: Stem): ValidatedLayout? {
        ErrorReporter.trace("Missing createChildInstance implementation")
        return null
    }

    override fun createChildren() {
        stem?.visibleChildren?.forEach { node ->
            createChildInstance(node)?.let { child ->
                (child as StemAware).stem = node
                appendChild(child)
            }
        }
    }

    final override fun <T> insertChild(child: T,
                                       index: Int)
            where T : ViewGroup,
                  T : LayoutItem,
                  T : LayoutParticipant,
                  T : Nestable {

        super.insertChild(child,
            index + baseIndex)
    }

    override fun onStemAdded(stem: Stem,
                             insertStem: Stem) {

        createChildInstance(insertStem)?.let { child ->
            (child as StemAware).stem = insertStem

            // A missing or non-numeric INSERT_INDEX appends the child; "3" with baseIndex 2
            // inserts it at position 5.
            insertStem.data[HashedValue.INSERT_INDEX]?.toIntOrNull()?.let {
                insertChild(child, it)
            } ?: appendChild(child)
        }
    }

    final override fun onStemRemoved(stem: Stem) {
        super<StemAware>.onStemRemoved(stem)
    }

    final override fun onStemRefresh() {
        super<StemAware>.onStemRefresh()
    }

    final override fun onDetachStem() {
        super<StemAware>.onDetachStem()
    }

    final override fun onStemCleared() {
        super<StemAware>.onStemCleared()
    }

    /**
     * The old stem is refreshed before being replaced, and children are rebuilt only while this
     * container is attached to a parent.
     */
    fun replaceStem(stem: Stem) {
        if (this.stem != null) {
            onStemRefresh()
        }

        this.stem = stem

        if (parent != null) {
            createChildren()
        }
    }
}
