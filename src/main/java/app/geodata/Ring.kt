package app.geodata

import m5.a_2
import m5.c_2
import java.nio.ByteBuffer
import java.nio.ByteOrder

class Ring : c_2() {
    fun latLngs(j: Int) : LatLng? = latLngs(app.geodata.LatLng(), j)
    /**
     * Each LatLng takes 8 bytes, so entry j starts 8*j into the vector.
     */
    fun latLngs(obj: LatLng, j: Int) : LatLng? { val o = d(4); return if (o != 0) { obj.__assign(h(o) + j * 8, b) } else null }
    val latLngsLength : Int get() { val o = d(4); return if (o != 0) j(o) else 0 }
    fun __init(_i: Int, _bb: ByteBuffer) { a = _i; b = _bb }
    fun __assign(_i: Int, _bb: ByteBuffer) : Ring {
        __init(_i, _bb)
        return this
    }
    companion object {
        fun getRootAsRing(_bb: ByteBuffer): Ring = getRootAsRing(_bb, Ring())
        /**
         * This changes the byte order of the caller's buffer, not of a copy.
         */
        fun getRootAsRing(_bb: ByteBuffer, obj: Ring): Ring {
            _bb.order(ByteOrder.LITTLE_ENDIAN)
            // The first int is relative to the buffer's position: position 16 holding 12 puts the
            // root at 28.
            return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb))
        }
        fun startRing(builder: a_2) = builder.startTable(1)
        /**
         * The only field, index 0, read through slot 4.
         */
        fun addLatLngs(builder: a_2, latLngs: Int) = builder.addOffset(0, latLngs, 0)
        fun startLatLngsVector(builder: a_2, numElems: Int) = builder.startVector(8, numElems, 4)
        fun endRing(builder: a_2) : Int {
            val o = builder.endTable()
            return o
        }
        fun createRing(builder: a_2, latLngsOffset: Int) : Int {
            builder.startTable(1)
            addLatLngs(builder, latLngsOffset)
            return endRing(builder)
        }
    }
}
