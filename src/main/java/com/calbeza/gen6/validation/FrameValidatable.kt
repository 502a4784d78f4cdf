/*
 * Implemented by objects whose updateFrame runs in a later pass; frameInvalidated keeps each
 * object queued once.
 */
package com.calbeza.gen6.validation

interface FrameValidatable {
    var frameInvalidated: Boolean
    fun updateFrame()
}
