/*
 * Callback through which LinkTextCard reports a tap, passing the stem it shows.
 */
package com.calbeza.cardstack

import com.calbeza.gen6.data.Stem

interface StemTapListener {
    fun onStemTapped(stem: Stem)
}
