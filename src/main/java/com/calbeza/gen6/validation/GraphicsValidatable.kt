/*
 * Implemented by objects whose graphics are validated in a later pass, tracked by a three-state
 * field.
 */
package com.calbeza.gen6.validation

interface GraphicsValidatable {
    var graphicsInvalidated: Boolean
    var graphicsValidationState: GraphicsValidationState
    fun validateGraphics()
}
