package app.geodata

import m5.a_2
import m5.c_2
import java.nio.ByteBuffer
import java.nio.ByteOrder

class Area : c_2() {
    val name : String?
        get() {
            // Field index 0 is read through slot 4 = 4 + 2*0; addName writes index 0, so keep them
            // in step.
            val o = d(4)
            return if (o != 0) f(o + a) else null
        }
    val nameAsByteBuffer : ByteBuffer get() = i(4, 1)
    fun latLngs(j: Int) : LatLng? = latLngs(app.geodata.LatLng(), j)
    /**
     * LatLng entries are two floats, 8 bytes each, so entry 3 starts 24 bytes into the vector.
     */
    fun latLngs(obj: LatLng, j: Int) : LatLng? { val o = d(6); return if (o != 0) { obj.__assign(h(o) + j * 8, b) } else null }
    val latLngsLength : Int get() { val o = d(6); return if (o != 0) j(o) else 0 }
    fun rings(j: Int) : Ring? = rings(app.geodata.Ring(), j)
    /**
     * Ring entries take 4 bytes each, so entry 3 is read at vector start + 12.
     */
    fun rings(obj: Ring, j: Int) : Ring? { val o = d(8); return if (o != 0) { obj.__assign(b(h(o) + j * 4), b) } else null }
    val ringsLength : Int get() { val o = d(8); return if (o != 0) j(o) else 0 }
    fun __init(_i: Int, _bb: ByteBuffer) { a = _i; b = _bb }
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
        fun startArea(builder: a_2) = builder.startTable(4)
        fun addName(builder: a_2, name: Int) = builder.addOffset(0, name, 0)
        fun addLatLngs(builder: a_2, latLngs: Int) = builder.addOffset(1, latLngs, 0)
        fun startLatLngsVector(builder: a_2, numElems: Int) = builder.startVector(8, numElems, 4)
        fun addRings(builder: a_2, rings: Int) = builder.addOffset(2, rings, 0)
        /**
         * Runs from the last entry to the first; reversing the loop would reverse the stored
         * order.
         */
        fun createRingsVector(builder: a_2, data: IntArray): Int { builder.startVector(4, data.size, 4); for (i in data.size - 1 downTo 0) { builder.addOffset(data[i]) }; return builder.endVector() }
        fun startRingsVector(builder: a_2, numElems: Int) = builder.startVector(4, numElems, 4)
        fun endArea(builder: a_2) : Int {
            val o = builder.endTable()
            // Slot 4 is the one name is read through.
            builder.required(o, 4)
            return o
        }
        /**
         * idOffset is stored as the name field.
         */
        fun createArea(builder: a_2, idOffset: Int, latLngs: Int, rings: Int) : Int {
            builder.startTable(4)
            addName(builder, idOffset)
            addLatLngs(builder, latLngs)
            addRings(builder, rings)
            return endArea(builder)
        }
    }
}
