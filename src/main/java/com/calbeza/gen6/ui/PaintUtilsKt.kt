/*
 * Extension functions that set a Paint's style and color in place and return the same Paint, so
 * calls can be chained.
 */
package com.calbeza.gen6.ui

import android.graphics.Paint

fun Paint.fillPaint(color: ArgbColor): Paint {
    style = Paint.Style.FILL
    this.color = color.argb
    return this
}

fun Paint.strokePaint(
    color: ArgbColor,
    width: Float
): Paint {
    style = Paint.Style.STROKE
    strokeWidth = width
    this.color = color.argb
    return this
}

val transparent = ArgbColor(0, 0.0f)
