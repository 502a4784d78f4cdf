/*
 * Single-method contract for handing a string message to a receiver.
 */
package com.calbeza.gen6.ui

interface JsMessageReceiver {

    fun postMessage(message: String)
}
