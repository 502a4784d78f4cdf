/*
 * Draws a 110 by 110 white circle that holds a chevron icon, and restarts their animation on every
 * layout request. The circle scales up from zero. After a .5 delay, the chevron fades in while it
 * drops from above the circle to y 34, rises by endPosition and settles back at 34.
 */
package com.calbeza.startupmodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.ui.Bounds
import com.calbeza.gen6.ui.Easings3
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.ui.tween

class SpinnerView(context: Context) : ValidatedLayout(context) {
    val spinnerView = ChevronIcon(context)

    override fun onLayoutRequested() {
        spinnerView.x = (width - spinnerView.width) / 2
        ValidatedLayout.alignOps.centerVertically(this, spinnerView)

        startSpinnerAnimation()
    }

    override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
        graphics.fillOval(rect, ThemeColors.white)
    }

    private fun startSpinnerAnimation() {
        scaleX = 0.0f
        scaleY = 0.0f
        alpha = 1.0f

        val startPosition = -(spinnerView.height/2)
        // The rise distance scales with the height. With the 110 height set in createChildren, 10
        // / 110 * 100 is about 9.09, so the chevron moves up to about 24.9.
        val endPosition = 10 / height * 100

        spinnerView.y = startPosition.toFloat()
        spinnerView.alpha = 0f

        tween({ scale ->
            scaleX = scale
            scaleY = scale
        }, { 0.0f }, { 1.0f }, .3f, delay = .2f)

        after(.5f) {
            tween({ alpha -> spinnerView.alpha = alpha }, { 0.0f }, { 1.0f }, .2f, easing = Easings3.easeInOutCubic)

            tween({ y -> spinnerView.y = y },
                { startPosition.toFloat() }, { 34f },
                .1f, easing = Easings3.easeInOutCubic);

            // The delays of .1 and .2 match the .1 duration of the earlier moves, so the three y
            // tweens run one after another.
            tween(
                { y -> spinnerView.y = y },
                { 34f }, { 34 - endPosition },
                .1f, delay = .1f, easing = Easings3.easeInOutCubic)

            tween(
              { y -> spinnerView.y = y },
              { 34 - endPosition }, { 34f },
              .1f, delay = .2f, easing = Easings3.easeInOutCubic)
        }
    }

    override fun createChildren() {
        height = 110f
        width  = 110f
        appendChild(spinnerView);
    }
}
