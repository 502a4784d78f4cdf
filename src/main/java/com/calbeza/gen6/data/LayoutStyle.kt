package com.calbeza.gen6.data

/**
 * Enum to represent different layout styles.
 * @property value The underlying integer value for each layout style.
 */
enum class LayoutStyle(val value: Int) {
    /**
     * Values start at 1, so each value is its ordinal plus one.
     */
    Card(1),
    AtoZ(2),
    Skeleton(3)
}
