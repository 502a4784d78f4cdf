/*
 * Alpha provider that always returns full opacity, 1.
 */
package com.calbeza.cardstack

private object OpaqueAlphaProvider : () -> Float {
    override fun invoke() = 1f
}
