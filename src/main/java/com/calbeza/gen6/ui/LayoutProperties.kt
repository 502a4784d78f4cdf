/*
 * Immutable margin and gap values, both defaulting to zero, passed to width distributors.
 */
package com.calbeza.gen6.ui

data class LayoutProperties(val margin: Int = 0, val gap: Int = 0)
