/*
 * Constant function returning 1, the end value of the hide tween.
 */
package com.calbeza.betslipmodule

internal object OneFloatSupplierA : () -> Float {
	override fun invoke(): Float {
			return 1f
		}
	}
