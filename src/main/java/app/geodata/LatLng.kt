package app.geodata

import m5.a_2
import m5.b_2
import java.nio.ByteBuffer

@Suppress("unused")
class LatLng : b_2() {
    fun __init(_i: Int, _bb: ByteBuffer) { a = _i; b = _bb }
    fun __assign(_i: Int, _bb: ByteBuffer) : LatLng {
        __init(_i, _bb)
        return this
    }
    /**
     * lng is read at +0 and lat at +4, the reverse of the order createLatLng puts them.
     */
    val lng : Float get() = b.getFloat(a + 0)
    val lat : Float get() = b.getFloat(a + 4)
    companion object {
        fun createLatLng(builder: a_2, lng: Float, lat: Float) : Int {
            // 8 matches the two 4-byte floats.
            builder.prep(4, 8)
            // Swapping these two puts would swap lat and lng on read.
            builder.putFloat(lat)
            builder.putFloat(lng)
            return builder.offset()
        }
    }
}
