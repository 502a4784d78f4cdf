/*
 * Mutable integer width and height, with value equality and copy.
 */
package com.calbeza.gen6.ui

data class Size(
    var width: Int,
    var height: Int
)
