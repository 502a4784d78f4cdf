package com.calbeza.gen6.ui

/**
 * Margin and gap values passed to width distributors; both default to zero.
 */
data class LayoutProperties(val verticalMargin: Int = 0, val horizontalGap: Int = 0)
