/*
 * Callback for received byte data; error reporting defaults to no-op.
 */
package com.calbeza.gen6.net

interface DataListener {
    fun onData(data: ByteArray)
    fun onError(error: String) {}
}
