/*
 * Holds a color as hue, saturation, value and alpha components.
 */
package com.calbeza.gen6.ui

data class HSVA(val hue: Float, val saturation: Float, val value: Float, val alpha: Float)
