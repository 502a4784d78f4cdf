package com.calbeza.gen6.ui

/**
 * Container for the PopupManager
 */
class PopupEntry(
        var component: PopupComponent,
        var priority: PopupPriority,
        var darkWash: Boolean = false,
        var transitionTime: Float = 0.2f,
        var root: ValidatedLayout
    )
