/*
 * Callbacks for a stem being attached or swapped for another stem.
 */
package com.calbeza.lateralswitcher

import com.calbeza.gen6.data.Stem

interface StemChangeListener {
    fun onStemAttached(child: Stem)
    fun onStemReplaced(oldStem: Stem, newStem: Stem)
}
