/*
 * Mutable float x, y point that, as a data class, compares by value.
 */
package com.calbeza.gen6.ui

data class Point2(
    var x: Float,
    var y: Float
)
