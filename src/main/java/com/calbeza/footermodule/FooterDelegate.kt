/*
 * Callback through which a footer row reports the stem a user tapped.
 */
package com.calbeza.footermodule

import com.calbeza.gen6.data.Stem

interface FooterDelegate {
    fun onStemSelected(stem: Stem)
}
