/*
 * Implemented by nested objects validated in a later pass, with a state that records their
 * progress.
 */
package com.calbeza.gen6.validation

interface Validatable: Nestable {
    var validationState: ValidationState
    fun validate()
}
