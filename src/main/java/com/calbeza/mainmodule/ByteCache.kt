/*
 * Keeps byte arrays in memory by string key; putting an existing key replaces its array.
 */
package com.calbeza.mainmodule

@Suppress("UNUSED")
internal class ByteCache {
    private var data = mutableMapOf<String, ByteArray>()
    fun getData(key: String): ByteArray? = data[key]
    fun putData(key: String, data: ByteArray) {
        this.data[key] = data
    }

    fun clear() = data.clear()
}
