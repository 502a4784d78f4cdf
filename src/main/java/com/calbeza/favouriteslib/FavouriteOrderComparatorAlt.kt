/*
 * Orders stems by their order-key string with compareValues, the same textual ordering as
 * FavouriteOrderComparator; used to sort overview nodes.
 */
package com.calbeza.favouriteslib

import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem

class FavouriteOrderComparatorAlt: Comparator<Stem> {
    override fun compare(v0: Stem, v1: Stem): Int {
        val v0Order = v0.data.getString(HashedValue.orderKey())
        val v1Order = v1.data.getString(HashedValue.orderKey())
        return compareValues(v0Order, v1Order)
    }
}
