/*
 * Callback contract for reacting to a change, receiving the changed Stem.
 */
package com.calbeza.membersmenumodule

import com.calbeza.gen6.data.Stem

internal interface StemListener {
    fun onStemChanged(stem: Stem)

}
