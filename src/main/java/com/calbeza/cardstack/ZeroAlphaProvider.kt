/*
 * Alpha provider that always returns full transparency, 0.
 */
package com.calbeza.cardstack

private object ZeroAlphaProvider : () -> Float {
    override fun invoke() = 0f
}
