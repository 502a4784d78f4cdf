/*
 * Subclasses fix the map; lookup returns null for absent keys.
 */
package com.calbeza.gen6.util

abstract class MapLookup<T, V>(
    private val map: Map<T, V?>
) {

    fun lookup(value: T?): V? {
        return map[value]
    }

}
