package com.calbeza.gen6.ui

/**
 * Converts layout units to device pixels: the value times the display density.
 */
fun ValidatedLayout.Companion.toPixels(value: Float): Float = value * density

/**
 * Converts device pixels to layout units: the value divided by the display density.
 */
fun ValidatedLayout.Companion.fromPixels(value: Float): Float = value / density
