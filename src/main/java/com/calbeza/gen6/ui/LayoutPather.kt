package com.calbeza.gen6.ui

interface LayoutPather {
    /**
     * BaseView forwards this notification to its parent.
     */
    fun notifyPather()
}
