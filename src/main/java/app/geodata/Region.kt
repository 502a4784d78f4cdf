package app.geodata

import com.google.flatbuffers.FlatBufferBuilder
import com.google.flatbuffers.Table
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Holds one field, the areas vector at index 0, read through slot 4 (field index i is read through
 * 4 + 2*i).
 */
class Region : Table() {
    fun areas(j: Int) : app.geodata.Area? = areas(app.geodata.Area(), j)
    /**
     * Each areas entry takes 4 bytes, so entry 2 is read at vector start + 8; an absent vector
     * gives null.
     */
    fun areas(obj: app.geodata.Area, j: Int) : app.geodata.Area? { val o = __offset(4); return if (o != 0) { obj.__assign(__indirect(__vector(o) + j * 4), bb) } else null }
    val areasLength : Int get() { val o = __offset(4); return if (o != 0) __vector_len(o) else 0 }
    fun __init(_i: Int, _bb: ByteBuffer) { __reset(_i, _bb) }
    fun __assign(_i: Int, _bb: ByteBuffer) : Region {
        __init(_i, _bb)
        return this
    }
    companion object {
        fun getRootAsRegion(_bb: ByteBuffer): Region = getRootAsRegion(_bb, Region())
        fun getRootAsRegion(_bb: ByteBuffer, obj: Region): Region {
            // This changes the byte order of the caller's buffer, not of a copy.
            _bb.order(ByteOrder.LITTLE_ENDIAN)
            // The first int is relative to the buffer's position: position 16 holding 12 puts the
            // root at 28.
            return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb))
        }
        fun startRegion(builder: FlatBufferBuilder) = builder.startTable(1)
        fun addAreas(builder: FlatBufferBuilder, areas: Int) = builder.addOffset(0, areas, 0)
        /**
         * Runs from the last entry to the first; reversing the loop would reverse the stored
         * order.
         */
        fun createAreasVector(builder: FlatBufferBuilder, data: IntArray): Int { builder.startVector(4, data.size, 4); for (i in data.size - 1 downTo 0) { builder.addOffset(data[i]) }; return builder.endVector() }
        fun startAreasVector(builder: FlatBufferBuilder, numElems: Int) = builder.startVector(4, numElems, 4)
        fun endRegion(builder: FlatBufferBuilder) : Int {
            val o = builder.endTable()
            return o
        }
        fun createRegion(builder: FlatBufferBuilder, areasOffset: Int) : Int {
            builder.startTable(1)
            addAreas(builder, areasOffset)
            return endRegion(builder)
        }
        fun finishRegion(builder: FlatBufferBuilder, rootTable: Int) {
            builder.finish(rootTable)
        }
    }
}
