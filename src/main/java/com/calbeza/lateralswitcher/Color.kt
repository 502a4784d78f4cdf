/*
 * The public ArgbColor extensions hand off to private helpers. Each helper converts the color to
 * HSV, keeps its hue and alpha, and rebuilds it with scaled or fixed saturation and value.
 */
package com.calbeza.lateralswitcher

import com.calbeza.gen6.ui.ArgbColor

fun ArgbColor.adjustColor(saturation: Float, value: Float): ArgbColor {
    return this.applySaturationValue(saturation, value)
}

fun ArgbColor.darkColor(): ArgbColor {
    return this.toDarkColor()
}

fun ArgbColor.mediumColor(): ArgbColor {
    return this.toMediumColor()
}

private fun ArgbColor.applySaturationValue(saturation: Float, value: Float): ArgbColor {
    val hsv = this.toHsv()

    // Both factors multiply the current components, so 1f leaves a component unchanged; for
    // example, saturation 0.8 times a factor of 0.5 gives 0.4.
    return ArgbColor(
        hsv.hue,
        hsv.saturation * saturation,
        hsv.value * value,
        hsv.alpha
    )
}

private fun ArgbColor.toDarkColor(): ArgbColor {
    val hsv = this.toHsv()
    // The saturation and value are fixed, so any two inputs with the same hue and alpha give the
    // same result.
    return ArgbColor(hsv.hue, 0.05f, 0.23f, hsv.alpha)
}

private fun ArgbColor.toMediumColor(): ArgbColor {
    val hsv = this.toHsv()
    return ArgbColor(hsv.hue, 0.45f, 0.55f, hsv.alpha)
}
