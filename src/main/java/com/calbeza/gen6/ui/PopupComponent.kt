package com.calbeza.gen6.ui

/**
 * Properties and callbacks for use by the PopupManager component, override the values to customise your popup behaviours
 */
interface PopupComponent {
    /**
     * Each access builds a new tween that fades alpha from 0 to 1; if the implementor is not a
     * BaseView, the cast yields null and nothing is changed.
     */
    val showAnimation: TweenAnimation?
        get() = tween(
            assignTween = { (this as? BaseView)?.alpha = it },
            startValue = { 0.0f }, endValue = { 1.0f },
        )

    val hideAnimation: TweenAnimation?
        get() = tween(
            assignTween = { (this as? BaseView)?.alpha = it },
            startValue = { 1.0f }, endValue = { 0.0f },
        )

    /**
     * Defaults to None rather than null.
     */
    val transitionType: PopupManager.PopupPosition?
        get() = PopupManager.PopupPosition.None

    fun show() {}
    fun hide() {}
}
