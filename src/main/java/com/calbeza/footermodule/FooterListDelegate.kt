/*
 * Receives the stem chosen in a FooterList after the other rows are deselected.
 */
package com.calbeza.footermodule

import com.calbeza.gen6.data.Stem

interface FooterListDelegate {
    fun onSelectionChanged(stem: Stem)
}
