package device

import com.calbeza.gen6.ui.ValidatedLayout
import kotlin.math.roundToInt

/**
 * Pixel helpers for layout values (layout units are device pixels divided by the display density).
 */
object DeviceInfo {
    /**
     * Snaps a layout value to the nearest whole device pixel, so edges land on pixel boundaries:
     * at density 2, 10.3 becomes 10.5.
     */
    fun alignToPixel(value: Float): Float {
        val density = ValidatedLayout.density
        if (density == 0f) return value
        return (value * density).roundToInt() / density
    }
}
