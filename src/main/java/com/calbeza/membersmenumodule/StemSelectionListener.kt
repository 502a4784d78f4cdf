/*
 * Callback contract for reporting which stem was picked; PprSelectorView implements it.
 */
package com.calbeza.membersmenumodule

import com.calbeza.gen6.data.Stem

interface StemSelectionListener {
    fun onStemSelected(selectedStem: Stem)
}
