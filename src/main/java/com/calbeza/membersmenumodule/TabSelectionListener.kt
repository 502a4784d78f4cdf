/*
 * Receives the stem of whichever tab the members menu tab bar selects.
 */
package com.calbeza.membersmenumodule

import com.calbeza.gen6.data.Stem

interface TabSelectionListener {
    fun onTabSelected(stem: Stem)
}
