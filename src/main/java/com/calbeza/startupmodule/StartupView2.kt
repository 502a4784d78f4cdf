/*
 * Shows the startup loading screen: a stacked logo inside a spinner ring on an ebony background.
 * The spinner fades in after half a second and spins in a one-second loop; when the sports config
 * is parsed, it fades back out. createChildren registers with the sports config and the App
 * observer list. dispose, which also runs at the end of fadeOutAndRemove, cancels every animation
 * and undoes both registrations.
 */
package com.calbeza.startupmodule

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import app.theme.ThemeColors
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.SportsConfig
import com.calbeza.gen6.data.SportsConfigDelegate
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.BitmapView
import com.calbeza.gen6.ui.Bounds
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TapEvent
import com.calbeza.gen6.ui.TweenAnimation
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.util.Haptics
import com.calbeza.gen6.util.ReportBuilder
import com.calbeza.sportsbook.App

class StartupView2(context: Context) : ValidatedLayout(context), SportsConfigDelegate {

    private val logo by lazy { LogoView(context) }

    private val spinner by lazy { SpinnerView(context) }

    override fun createChildren() {
        spinner.alpha = 0f
        spinner.width = 150f
        spinner.height = 150f
        appendChild(spinner)

        logo.name = "startupmodule/logo_stacked.png"
        logo.resizeBitmap(75f, 75f)
        appendChild(logo)

        after(0.5f) { startFadeIn() } // start animation

        DataRegistry.sportsConfig.addDelegate(this)

        App.addObserver(this) {
            width = it.screenWidth
            height = it.heightDp

            val layoutHeight = it.heightDp
            val logoOffset = (110f - logo.height) / 2
            val spinnerOffset = (110f - spinner.height) / 2

            // Both elements end up centred on the same point, layoutHeight/2 - 105, whatever their
            // size. With a height of 800, the 75-unit logo gets y = 400 - 50 - 17.5 - 75 = 257.5
            // and the 150-unit spinner gets y = 400 - 50 + 20 - 150 = 220; both are centred at
            // 295.
            logo.y = layoutHeight / 2 - 50f - logoOffset - logo.height
            spinner.y = layoutHeight / 2 - 50f - spinnerOffset - spinner.height
        }
    }

    override fun onLayoutRequested() {
        alignOps.align(this, spinner)
        alignOps.align(this, logo)
    }

    override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.ebony)
    }

    private var fadeAnimation: TweenAnimation? = null
    private var spinAnimation: TweenAnimation? = null

    private fun startFadeIn() {
        fadeAnimation = tween(
            setter = { spinner.alpha = it },
            from = { 0f },
            to = { 1f },
            duration = 0.3f
        )

        startSpinAnimation()
    }

    /**
     * Each pass rotates from 0 to 360 over one second and restarts itself on completion;
     * spinAnimation is replaced on each pass so dispose cancels the current one.
     */
    private fun startSpinAnimation() {
        spinAnimation = tween(
            setter = { spinner.rotation = it },
            from = { 0f },
            to = { 360f },
            duration = 1f
        ).onComplete {
            startSpinAnimation() // loop
        }
    }

    override fun onConfigParsed(flashVars: SportsConfig) {
        // fade the spinner out from its current alpha
        fadeAnimation?.cancel()
        // Cancelling the fade-in first and starting from the current alpha means a config that
        // arrives mid fade-in, say at alpha 0.4, fades down from 0.4 without a jump; the spin
        // keeps running.
        fadeAnimation = tween(
            setter = { spinner.alpha = it },
            from = { spinner.alpha },
            to = { 0f },
            duration = 0.3f
        )
    }

    private var exitAnimation: TweenAnimation? = null
    fun fadeOutAndRemove() {
        exitAnimation = tween(
            setter = { this.alpha = it },
            from = { 1f },
            to = { 0f },
            duration = 0.2f
        ).onComplete {
            // After the 0.2-second fade, the view releases its animations and registrations, then
            // detaches itself only if its parent is a ValidatedLayout.
            dispose()
            (parent as? ValidatedLayout)?.removeChild(this)
        }
    }

    fun dispose() {
        exitAnimation?.cancel()
        spinAnimation?.cancel()
        fadeAnimation?.cancel()

        DataRegistry.sportsConfig.removeDelegate(this)
        App.removeObserver(this)
    }

    class SpinnerView(context: Context) : ValidatedLayout(context) {

        override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
            graphics.drawSweepGradientRing(
                rect = rect,
                startColor = ThemeColors.ebony,
                endColor = ThemeColors.smoke,
                fillCircle = ThemeColors.ebony
            )
        }
    }

    class LogoView(context: Context) : BitmapView(context) {

        /**
         * Main-looper handler that holds the pending long-press runnable; it is cleared when the
         * runnable runs or on cancel.
         */
        private var pendingHandler: Handler? = null
        private var longPressFired: Boolean = false

        override fun onTouchEvent(event: MotionEvent?): Boolean {
            when (event?.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // holding the logo for five seconds generates a report
                    pendingHandler = Handler(Looper.getMainLooper()).also {
                        // If no UP or CANCEL removes it within 5000 ms, the runnable gives haptic
                        // feedback, logs the event and sends a report.
                        it.postDelayed({
                            longPressFired = true

                            Haptics.longPress(this)
                            InfoReporter.log(LogGroup.GENERAL_ENTRY, "Generating OTS report from startup module logo")
                            ReportBuilder.sendReport()

                            pendingHandler = null
                        }, 5000L)
                    }
                }
                MotionEvent.ACTION_UP -> {
                    // Releasing before five seconds drops the pending report; the tap then goes to
                    // tapHandler with its raw screen coordinates.
                    pendingHandler?.removeCallbacksAndMessages(null)
                    tapHandler?.invoke(
                        TapEvent(
                            Point2(event.rawX, event.rawY),
                            event
                        )
                    )
                    longPressFired = false
                }
                MotionEvent.ACTION_CANCEL -> {
                    pendingHandler?.removeCallbacksAndMessages(null)
                    pendingHandler = null
                    longPressFired = false
                }
            }
            if (event?.actionMasked == MotionEvent.ACTION_UP) super.performClick()
            // Consuming every event, including a null one, keeps the later UP and CANCEL events
            // coming to this view.
            return true
        }

        override fun performClick(): Boolean {
            super.performClick()
            return true
        }
    }
}
