/*
 * View event callbacks, each with an empty default body, so implementers override only the ones
 * they need.
 */
package com.calbeza.gen6.ui

interface ViewEventListener {
    fun onCleared() {}
    fun onFinished() {}
    fun onVisibilityChanged(visible: Boolean) {}
    fun onMessage(type: NativeEvent, message: String) {}
    fun onDestroy() {}
    fun onStatusChanged(url: String, previousURL: String) {}
    fun onReset() {}
    fun onData(type: NativeEvent, data: ByteArray) {}
}
