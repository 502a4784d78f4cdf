package app.geodata

import com.google.flatbuffers.FlatBufferBuilder
import com.google.flatbuffers.Table
import java.nio.ByteBuffer
import java.nio.ByteOrder

class Ring : Table() {
    fun latLngs(j: Int) : LatLng? = latLngs(app.geodata.LatLng(), j)
    /**
     * Each LatLng takes 8 bytes, so entry j starts 8*j into the vector.
     */
    fun latLngs(obj: LatLng, j: Int) : LatLng? { val o = __offset(4); return if (o != 0) { obj.__assign(__vector(o) + j * 8, bb) } else null }
    val latLngsLength : Int get() { val o = __offset(4); return if (o != 0) __vector_len(o) else 0 }
    fun __init(_i: Int, _bb: ByteBuffer) { __reset(_i, _bb) }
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
        fun startRing(builder: FlatBufferBuilder) = builder.startTable(1)
        /**
         * The only field, index 0, read through slot 4.
         */
        fun addLatLngs(builder: FlatBufferBuilder, latLngs: Int) = builder.addOffset(0, latLngs, 0)
        fun startLatLngsVector(builder: FlatBufferBuilder, numElems: Int) = builder.startVector(8, numElems, 4)
        fun endRing(builder: FlatBufferBuilder) : Int {
            val o = builder.endTable()
            return o
        }
        fun createRing(builder: FlatBufferBuilder, latLngsOffset: Int) : Int {
            builder.startTable(1)
            addLatLngs(builder, latLngsOffset)
            return endRing(builder)
        }
    }
}
