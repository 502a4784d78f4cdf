/*
 * Callbacks for layout children; attach is required, reset defaults to no-op.
 */
package com.calbeza.gen6.ui

interface LayoutParticipant {

    fun onLayoutReset() {}

    fun onAttachedToParent();
}
