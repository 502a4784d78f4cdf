package com.calbeza.atozmenumodule

import com.calbeza.gen6.data.Stem

/**
 * Pairs a stem with a mutable count; visible inside this module.
 */
internal data class PopularClassification(
        val stem: Stem,
        var count: Int
)
