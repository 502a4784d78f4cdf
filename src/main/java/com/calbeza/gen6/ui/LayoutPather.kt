package com.calbeza.gen6.ui

interface LayoutPather {
    /**
     * ValidatedLayout forwards this notification to its parent.
     */
    fun notifyPather()
}
