/*
 * Holds one color as separate red, green, blue and alpha channels plus the packed `argb` int that
 * Android color APIs take. It can be built from a 0xRRGGBB int, from HSV, or privately from
 * channel values. Each constructor turns a 0–1 alpha float into a 0–255 channel, and `toHsv` turns
 * it back.
 */
package com.calbeza.gen6.ui

import android.graphics.Color
import kotlin.math.floor
import kotlin.math.roundToInt

class ArgbColor {
    var red = 0
    var green = 0
    var blue = 0
    var alpha = 0
        private set
    var argb = 0

    companion object {

        /**
         * `ratio` weights `from`, so 1 gives `from` and 0 gives `to`; for example, reds 200 and
         * 100 at 0.25 give 50 + 75 = 125. The result is always opaque.
         */
        fun interpolate(from: ArgbColor, to: ArgbColor, ratio: Float): ArgbColor {
            val r = from.red * ratio + to.red * (1 - ratio)
            val g = from.green * ratio + to.green * (1 - ratio)
            val b = from.blue * ratio + to.blue * (1 - ratio)
            val a = 1f
            return ArgbColor(r.roundToInt(), g.roundToInt(), b.roundToInt(), a)
        }
    }

    constructor(hex: Int, alpha: Float = 1f) {
        // Any bits above 0xFFFFFF in `hex` are masked off, so the alpha comes only from the
        // `alpha` argument.
        red = (hex and 0xFF0000) shr 16
        green = (hex and 0xFF00) shr 8
        blue = hex and 0xFF
        this.alpha = if (alpha == 1f) {
            0xFF
        } else if (alpha == 0f) {
            0
        } else {
            // Values other than exactly 0 or 1 scale by 256 and are clamped, so 0.5 becomes 128.
            Math.max(0.0, Math.min(255.0, floor(alpha * 256.0))).toInt()
        }
        argb = Color.argb(this.alpha, red, green, blue)
    }

    constructor(hue: Float, saturation: Float, value: Float, alpha: Float = 1f) {
        this.alpha = if (alpha == 1f) {
            0xFF
        } else if (alpha == 0f) {
            0
        } else {
            Math.max(0.0, Math.min(255.0, floor(alpha * 256.0))).toInt()
        }
        argb = Color.HSVToColor(this.alpha, floatArrayOf(hue, saturation, value))
        // The channels are read back from the packed result so that they match what `HSVToColor`
        // produced.
        red = (argb shr 16) and 0xFF
        green = (argb shr 8) and 0xFF
        blue = argb and 0xFF
    }

    private constructor(red: Int, green: Int, blue: Int, alpha: Float) {
        this.red = red
        this.green = green
        this.blue = blue
        this.alpha = if (alpha == 1f) {
            0xFF
        } else if (alpha == 0f) {
            0
        } else {
            Math.max(0.0, Math.min(255.0, floor(alpha * 256.0))).toInt()
        }
        argb = Color.argb(this.alpha, this.red, this.green, this.blue)
    }

    infix fun withAlpha(value: Float): ArgbColor {
        return ArgbColor(red, green, blue, value)
    }

    override fun equals(other: Any?): Boolean {
        if (other !is ArgbColor) return false
        // Only the channels are compared, so `argb` takes no part in equality.
        return other.red == red && other.green == green && other.blue == blue && other.alpha == alpha
    }

    fun toHsv(): HSVA {
        val hsv = FloatArray(3)
        Color.colorToHSV(argb, hsv)
        val a = when {
            alpha == 0 -> 0f
            alpha == 255 -> 1f
            else -> Math.max(0f, Math.min(1f, floor((alpha / 256f) * 100f) / 100f))
        }
        return HSVA(hsv[0], hsv[1], hsv[2], a)
    }
}
