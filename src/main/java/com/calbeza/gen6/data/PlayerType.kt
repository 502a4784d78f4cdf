/*
 * Player categories with numeric ids; the companion builds its lookup map keyed by each id.
 */
package com.calbeza.gen6.data

import com.calbeza.gen6.util.MapLookup

enum class PlayerType(private val value: Int) {
    NEW(1),
    EXISTING_DEPOSITED(2),
    EXISTING_NEVER_DEPOSITED(3);

    fun getValue(): Int { return value }

    companion object: MapLookup<Int, PlayerType>(values().associateBy { it.getValue() })
}
