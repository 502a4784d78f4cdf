/*
 * Shared tint argument BitmapView passes when drawing its bitmap.
 */
package com.calbeza.gen6.ui

val defaultInstance = ArgbColor(0, 1f)
