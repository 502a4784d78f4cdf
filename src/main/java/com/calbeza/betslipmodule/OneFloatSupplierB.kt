/*
 * Constant function returning 1, the start value of the show tween.
 */
package com.calbeza.betslipmodule

internal object OneFloatSupplierB : () -> Float {
	override fun invoke(): Float {
			return 1f
		}
	}
