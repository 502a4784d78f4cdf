/*
 * Stacks a cross over a circle that starts hidden, and fadeIn and fadeOut each build a
 * quarter-second group that tweens the circle's alpha between 0 and 1.
 */
package com.calbeza.racingswitcher

import android.content.Context
import com.calbeza.gen6.ui.AnimationGroup
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.tween

internal class InplayToggleView(context: Context) : ValidatedLayout(context) {
    var inplay = false

    override fun createChildren() {
        width = 45f
        height = 45f

        // Starting at 0 matches the from value of fadeIn.
        circle.alpha = 0f
        appendChild(circle)
        appendChild(CrossView(context))
    }

    private val circle by lazy { CircleView(context) }

    fun fadeIn() {
        AnimationGroup(duration = 0.25f, animations = *arrayOf(
            tween({ circle.alpha = it }, from={ 0f }, to={ 1f })))
    }

    fun fadeOut() {
        AnimationGroup(duration = 0.25f, animations = *arrayOf(
            tween({ circle.alpha = it }, from = { 1f }, to = { 0f })))
    }
}
