package app.geodata

import com.google.flatbuffers.FlatBufferBuilder
import com.google.flatbuffers.Table
import java.nio.ByteBuffer
import java.nio.ByteOrder

class Area : Table() {
    val name : String?
        get() {
            // Field index 0 is read through slot 4 = 4 + 2*0; addName writes index 0, so keep them
            // in step.
            val o = __offset(4)
            return if (o != 0) __string(o + bb_pos) else null
        }
    val nameAsByteBuffer : ByteBuffer get() = __vector_as_bytebuffer(4, 1)
    fun latLngs(j: Int) : LatLng? = latLngs(app.geodata.LatLng(), j)
    /**
     * LatLng entries are two floats, 8 bytes each, so entry 3 starts 24 bytes into the vector.
     */
    fun latLngs(obj: LatLng, j: Int) : LatLng? { val o = __offset(6); return if (o != 0) { obj.__assign(__vector(o) + j * 8, bb) } else null }
    val latLngsLength : Int get() { val o = __offset(6); return if (o != 0) __vector_len(o) else 0 }
    fun rings(j: Int) : Ring? = rings(app.geodata.Ring(), j)
    /**
     * Ring entries take 4 bytes each, so entry 3 is read at vector start + 12.
     */
    fun rings(obj: Ring, j: Int) : Ring? { val o = __offset(8); return if (o != 0) { obj.__assign(__indirect(__vector(o) + j * 4), bb) } else null }
    val ringsLength : Int get() { val o = __offset(8); return if (o != 0) __vector_len(o) else 0 }
    fun __init(_i: Int, _bb: ByteBuffer) { __reset(_i, _bb) }
    fun __assign(_i: Int, _bb: ByteBuffer) : Area {
        __init(_i, _bb)
        return this
    }
    companion object {
        fun getRootAsArea(_bb: ByteBuffer): Area = getRootAsArea(_bb, Area())
        fun getRootAsArea(_bb: ByteBuffer, obj: Area): Area {
            _bb.order(ByteOrder.LITTLE_ENDIAN)
            return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb))
        }
        fun startArea(builder: FlatBufferBuilder) = builder.startTable(4)
        fun addName(builder: FlatBufferBuilder, name: Int) = builder.addOffset(0, name, 0)
        fun addLatLngs(builder: FlatBufferBuilder, latLngs: Int) = builder.addOffset(1, latLngs, 0)
        fun startLatLngsVector(builder: FlatBufferBuilder, numElems: Int) = builder.startVector(8, numElems, 4)
        fun addRings(builder: FlatBufferBuilder, rings: Int) = builder.addOffset(2, rings, 0)
        /**
         * Runs from the last entry to the first; reversing the loop would reverse the stored
         * order.
         */
        fun createRingsVector(builder: FlatBufferBuilder, data: IntArray): Int { builder.startVector(4, data.size, 4); for (i in data.size - 1 downTo 0) { builder.addOffset(data[i]) }; return builder.endVector() }
        fun startRingsVector(builder: FlatBufferBuilder, numElems: Int) = builder.startVector(4, numElems, 4)
        fun endArea(builder: FlatBufferBuilder) : Int {
            val o = builder.endTable()
            // Slot 4 is the one name is read through.
            builder.required(o, 4)
            return o
        }
        /**
         * idOffset is stored as the name field.
         */
        fun createArea(builder: FlatBufferBuilder, idOffset: Int, latLngs: Int, rings: Int) : Int {
            builder.startTable(4)
            addName(builder, idOffset)
            addLatLngs(builder, latLngs)
            addRings(builder, rings)
            return endArea(builder)
        }
    }
}
