/*
 * Stem listener that is also told when a child stem is deleted.
 */
package com.calbeza.gen6.data

interface ChildDeleteListener : StemListener {
    fun onChildDeleted(stem: Stem)
}
