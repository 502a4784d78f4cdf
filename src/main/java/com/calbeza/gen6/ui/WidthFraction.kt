/*
 * Width fractions; NotSet carries -1, outside the 0–1 range of the rest.
 */
package com.calbeza.gen6.ui

enum class WidthFraction(val value: Float) {
    Full(1.0f),
    Half(0.5f),
    Third(0.33333334f),
    NotSet(-1.0f)
}
