package com.calbeza.gen6.ui

/**
 * Properties and callbacks for use by the PopupManager component, override the values to customise your popup behaviours
 */
interface PopupComponent {
    /**
     * Each access builds a new tween that fades alpha from 0 to 1; if the implementor is not a
     * ValidatedLayout, the cast yields null and nothing is changed.
     */
    val showAnimation: TweenAnimation
        get() = tween(
            setter = { (this as? ValidatedLayout)?.alpha = it },
            from = { 0.0f }, to = { 1.0f },
        )

    val hideAnimation: TweenAnimation
        get() = tween(
            setter = { (this as? ValidatedLayout)?.alpha = it },
            from = { 1.0f }, to = { 0.0f },
        )

    /**
     * Defaults to None rather than null.
     */
    val transitionType: PopupManager.PopupPosition
        get() = PopupManager.PopupPosition.None

    fun show() {}
    fun hide() {}
    fun dismiss() {
        PopupManager.removePopup(this)
    }
}
