/*
 * Keeps attributes keyed by HashedValue as both strings and UTF-8 bytes, converting between the
 * two on demand, and serializes them into a compact byte form. The setters mark the set dirty and
 * drop the cached size. getAttributes folds new keys into the ordered key list only while the set
 * is dirty. computeSize and toByteArray fill in missing byte values from strings before sizing,
 * and writeTo expects a buffer that has at least that many bytes free.
 */
package com.calbeza.gen6.data

import java.util.ArrayList
import java.util.HashMap

class AttributeSet {
    /**
     * A null value means the size is stale; both setters reset it.
     */
    private var cachedSize: Int? = null
    /**
     * Keys in insertion order with duplicates skipped; this order is the order in which attributes
     * are serialized.
     */
    private val attributes1: ArrayList<HashedValue> = ArrayList()
    var dirty: Boolean = true

    internal val byteValues: HashMap<HashedValue, ByteArray?> = HashMap()
    internal val stringValues: HashMap<HashedValue, String?> = HashMap()

    /**
     * Always recomputes the size as computeSize does, then writes the same layout as writeTo into
     * an array of exactly that size.
     */
    fun toByteArray(): ByteArray {
        // Starts at 1 for the closing '|'. Each attribute adds 4 (two key bytes, '=' and ';') plus
        // its value length, so one 3-byte value gives 1 + 4 + 3 = 8.
        var size: Int = 1
        getAttributes().forEach {
            if (byteValues[it] == null) {
                byteValues[it] = stringValues[it]?.toByteArray(Charsets.UTF_8)
            }
            size += (byteValues[it]?.size ?: 0) + 4
        }
        cachedSize = size
        val buff = ByteArray(size)
        var index: Int = 0
        getAttributes().forEach {
            buff[index++] = ((it.getHash() shr 8) and 0xFF).toByte()
            buff[index++] = (it.getHash() and 0xFF).toByte()
            buff[index++] = '='.code.toByte()
            // A null byte value writes nothing between '=' and ';'.
            byteValues[it]?.let { v ->
                System.arraycopy(v, 0, buff, index, v.size)
                index += v.size
            }
            buff[index++] = ';'.code.toByte()
        }
        buff[index++] = '|'.code.toByte()
        return buff
    }

    fun computeSize(): Int {
        // Returns the cached size unless a setter has cleared it.
        return cachedSize ?: run {
            var size: Int = 1
            getAttributes().forEach {
                if (byteValues[it] == null) {
                    byteValues[it] = stringValues[it]?.toByteArray(Charsets.UTF_8)
                }
                size += (byteValues[it]?.size ?: 0) + 4
            }
            cachedSize = size
            size
        }
    }

    // Each attribute is written as two key bytes, '=', the value bytes and ';'; the set ends with '|'.
    fun writeTo(buff: ByteArray, offset: Int = 0): Int {
        // Returns the index just past the closing '|', so callers can chain writes from there.
        var index: Int = offset
        getAttributes().forEach {
            buff[index++] = ((it.getHash() shr 8) and 0xFF).toByte()
            buff[index++] = (it.getHash() and 0xFF).toByte()
            buff[index++] = '='.code.toByte()
            byteValues[it]?.let { v ->
                System.arraycopy(v, 0, buff, index, v.size)
                index += v.size
            }
            buff[index++] = ';'.code.toByte()
        }
        buff[index++] = '|'.code.toByte()
        return index
    }

    fun getString(attAType: HashedValue): String? {
        // The first read of a byte-only attribute decodes it and caches the string.
        return stringValues[attAType] ?: run {
            byteValues[attAType]?.let { stringValues[attAType] = String(it, Charsets.UTF_8) }
            stringValues[attAType]
        }
    }

    fun getAttributes(): ArrayList<HashedValue> {
        if (dirty) {
            dirty = false
            // Keys are taken from stringValues only; both setters put the key there, even with a
            // null value.
            stringValues.keys.forEach {
                if (!attributes1.contains(it)) attributes1.add(it)
            }
        }
        return attributes1
    }

    fun getBytes(attAType: HashedValue): ByteArray {
        // A missing or null attribute yields an empty array.
        return byteValues[attAType] ?: byteArrayOf()
    }

    fun setString(attAType: HashedValue, value: String) {
        stringValues[attAType] = value
        byteValues[attAType] = value.toByteArray(Charsets.UTF_8)
        dirty = true
        cachedSize = null
    }

    fun setBytes(attAType: HashedValue, value: ByteArray?) {
        byteValues[attAType] = value
        // Clearing the string makes getString decode the new bytes, while the key stays listed for
        // getAttributes.
        stringValues[attAType] = null
        dirty = true
        cachedSize = null
    }

    // data[key] reads and data[key] = value writes an attribute as a string.
    operator fun get(attAType: HashedValue): String? = getString(attAType)

    operator fun set(attAType: HashedValue, value: String) = setString(attAType, value)

    fun getLabel(): String {
        return ""
    }

}
