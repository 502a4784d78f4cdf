/*
 * Writes a response to a connection or closes it; the finished callback runs after every sendBytes
 * write.
 */
package com.calbeza.gen6.net

class RequestResponder(private val conn: HttpConnection, private val finished: (() -> Unit)? = null) {


    fun cancel(){
        conn.close()
    }

    fun sendBytes(bytes: ByteArray){
        conn.write(bytes)
        finished?.invoke()
    }
}
