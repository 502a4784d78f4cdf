package com.calbeza.atozmenumodule

import com.calbeza.gen6.data.Stem

/**
 * Pairs a stem with a mutable count; visible only inside this file.
 */
private data class PopularClassification(
        val stem: Stem,
        var count: Int
)
