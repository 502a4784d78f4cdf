/*
 * Callback that receives a Stem, passed in as leftPanel, when the stem changes.
 */
package com.calbeza.membersmenumodule

import com.calbeza.gen6.data.Stem

interface StemListener2 {
    fun onStemChanged(leftPanel: Stem)
}
