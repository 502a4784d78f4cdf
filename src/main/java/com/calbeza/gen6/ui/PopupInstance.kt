package com.calbeza.gen6.ui

/**
 * Tracks a single active popup, including the owning component, darkwash view, and associated animations.
 */
data class PopupInstance(
    var component: PopupComponent? = null,
    var darkwash: DarkwashView? = null,
    var animationGroup: AnimationGroup? = null,
)
