/*
 * Bundles a layout function, its properties and a per-item distributor into one value object.
 */
package com.calbeza.gen6.ui

data class LayoutSpec(val function: (LayoutContainer) -> Unit,
                      val properties: LayoutProperties,
                      val distributor: LayoutItem.(LayoutProperties) -> Unit) {

    override fun toString(): String {
        return "Layout(function=$function, properties=$properties, distributor=$distributor)"
    }
}
