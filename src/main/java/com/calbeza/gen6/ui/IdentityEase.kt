/*
 * Linear easing that returns progress unchanged; Tween.kt's defaultEase uses it.
 */
package com.calbeza.gen6.ui

internal class IdentityEase : (Float) -> Float {

    fun apply(x: Float): Float {
        return x
    }

    override fun invoke(p1: Float): Float = apply(p1);
}
