/*
 * Constant function returning 0, the start value of the hide tween.
 */
package com.calbeza.betslipmodule

internal object ZeroFloatSupplierA : () -> Float {
	override fun invoke(): Float {
			return 0f
		}
	}
