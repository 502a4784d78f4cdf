package com.calbeza.gen6.data

/**
 * Callbacks fired when a stem's attributes change, with the previous set passed in, and when stems
 * are added or removed.
 */
interface StemListener {
    fun onAttributesSet(stem: Stem, oldData: AttributeSet)
    fun onStemAdded(parent: Stem, stem: Stem)
    fun onStemRemoved(stem: Stem)
}
