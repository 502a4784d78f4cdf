package app.geodata

import com.google.flatbuffers.FlatBufferBuilder
import com.google.flatbuffers.Struct
import java.nio.ByteBuffer

@Suppress("unused")
class LatLng : Struct() {
    fun __init(_i: Int, _bb: ByteBuffer) { __reset(_i, _bb) }
    fun __assign(_i: Int, _bb: ByteBuffer) : LatLng {
        __init(_i, _bb)
        return this
    }
    /**
     * lng is read at +0 and lat at +4, the reverse of the order createLatLng puts them.
     */
    val lng : Float get() = bb.getFloat(bb_pos + 0)
    val lat : Float get() = bb.getFloat(bb_pos + 4)
    companion object {
        fun createLatLng(builder: FlatBufferBuilder, lng: Float, lat: Float) : Int {
            // 8 matches the two 4-byte floats.
            builder.prep(4, 8)
            // Swapping these two puts would swap lat and lng on read.
            builder.putFloat(lat)
            builder.putFloat(lng)
            return builder.offset()
        }
    }
}
