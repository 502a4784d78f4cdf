/*
 * Global mutable Stem map keyed by string; reusing a key replaces the stem.
 */
package com.calbeza.membersmenumodule

import com.calbeza.gen6.data.Stem

object StemRegistry {
    val stems: MutableMap<String, Stem> = mutableMapOf()
}
