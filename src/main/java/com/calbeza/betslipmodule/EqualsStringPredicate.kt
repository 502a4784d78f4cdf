/*
 * Matches strings equal to a fixed value, for use as a filter.
 */
package com.calbeza.betslipmodule

internal class EqualsStringPredicate(private val expected: String) {
				fun test(it: String): Boolean {
						return it == expected
					}
			}
