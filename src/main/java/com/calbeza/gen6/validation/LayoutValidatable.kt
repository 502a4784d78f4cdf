/*
 * Implemented by nested objects whose layout runs in a later pass; needsLayout marks a pending
 * update.
 */
package com.calbeza.gen6.validation

interface LayoutValidatable: Nestable {
    var needsLayout: Boolean
    fun updateLayout()
}
