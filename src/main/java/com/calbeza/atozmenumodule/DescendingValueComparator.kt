/*
 * Sorts PopularClassification entries by count, largest first, by swapping the compared arguments.
 */
package com.calbeza.atozmenumodule

internal class DescendingValueComparator : Comparator<PopularClassification> {
    override fun compare(o1: PopularClassification, o2: PopularClassification) = compareValues(o2.count, o1.count)
}
