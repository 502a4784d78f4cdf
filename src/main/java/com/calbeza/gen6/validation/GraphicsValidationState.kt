/*
 * Graphics validation states: unchanged, waiting in the queue, or currently validating.
 */
package com.calbeza.gen6.validation

enum class GraphicsValidationState {
    Normal, Invalidated, Validating
}
