/*
 * Constant function returning 0, the end value of the show tween.
 */
package com.calbeza.betslipmodule

internal object ZeroFloatSupplierB : () -> Float {
	override fun invoke(): Float {
			return 0f
		}
	}
