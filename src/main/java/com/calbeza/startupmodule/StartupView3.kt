/*
 * Builds a startup screen on a graphite background with a logo, a status line showing the
 * not-connected string, and a white circular spinner whose inner icon drops in and bounces. The
 * outer view takes its size from an App observer. That observer is registered in createChildren
 * and removed on detach. onLayoutRequested places the children around the vertical centre. Timing
 * drives the sequence: the logo fades in from 0.1s, and at 0.3s the spinner's startAnimation
 * scales the circle up and then animates its icon.
 */
package com.calbeza.startupmodule

import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.ui.Easings3
import com.calbeza.gen6.ui.AttributedTextView
import com.calbeza.gen6.ui.BitmapView
import com.calbeza.gen6.ui.Easings
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.ScaledPath
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TextFormat
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.ui.tween
import com.calbeza.sportsbook.App
import com.calbeza.sportsbook.R
import java.util.Locale
import kotlin.math.min
import app.theme.ThemeColors

class StartupView3(context: Context) : ValidatedLayout(context) {
    private val logo = BitmapView(context)
    private val loadingSpinner = LoadingSpinner(context)
    private val statusText = AttributedTextView(context)
    private val localizer = LocalText(context)

    override fun onLayoutRequested() {
        // Keeps 20 on each side but caps the width at 500: a 320-wide view gives 280, and an
        // 800-wide view gives 500.
        statusText.width = min(width - 40f, 500f)

        logo.resizeBitmap(25f, 118f)

        alignOps.align(this, logo)

        // Puts the spinner's bottom edge 50 above the centre, while the text starts 2 below it;
        // with height 700 and a 110 spinner, y = 350 - 50 - 110 = 190.
        loadingSpinner.y = (height/2) - 50f - loadingSpinner.height
        alignOps.align(this, loadingSpinner)

        statusText.y = (height/2) + 2f
        alignOps.align(this, statusText)
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.graphite)
    }

    override fun onCreateChildren() {
        logo.name = "startupmodule/logo_white.png"
        // Starts hidden so the fade in createChildren can raise it to 1.
        logo.alpha = 0f

        statusText.alpha = 1f
        statusText.autoSizeToTextHeight = true
        statusText.text = localizer.getString(R.string.notconnected)
    }

    override fun createChildren() {
        val configuration = context.resources.configuration
        // Looks up the locale code for the stored language id and falls back to "en" when the map
        // has no entry.
        configuration.setLocale(Locale(localizer.localeCodes[DataRegistry.userSettings.languageId] ?: "en"))
        context.createConfigurationContext(configuration)

        // Each update from App resets this view's size, the logo's top offset below the inset and
        // the text style.
        App.addObserver(this) {
            width = it.screenWidth
            height = it.heightDp

            logo.y = it.topInset + 50.0f

            // Screens narrower than 360 get size 13 text with spacing 5 (a 320 width takes this
            // branch); 360 and wider get size 20 with spacing 10.
            statusText.textFormat = if (App.screenWidth < 360f) {
                TextFormat(Typeface.DEFAULT, 13f, ThemeColors.smoke, Gravity.Center, lineSpacing = 5f)
            } else {
                TextFormat(Typeface.DEFAULT, 20f, ThemeColors.smoke, Gravity.Center, lineSpacing = 10f)
            }
        }

        appendChild(logo)
        appendChild(loadingSpinner)
        appendChild(statusText)

        // Fades the logo from 0 to 1 over 0.2s, starting after 0.1s.
        tween({
            logo.alpha = it
            statusText.alpha
        }, { 0f }, { 1f }, duration = 0.2f, delay = 0.1f)

        // Starts the spinner once the logo fade has finished, at 0.1 + 0.2 = 0.3s.
        after(0.3f) {
            loadingSpinner.startAnimation()
        }
    }

    override fun onDetachedFromWindow() {
        // Pairs with the addObserver call in createChildren.
        App.removeObserver(this)

        super.onDetachedFromWindow()
    }

    /**
     * A 110 by 110 white circle holding the icon. It stays at alpha 0 until startAnimation is
     * called.
     */
    class LoadingSpinner(context: Context) : ValidatedLayout(context) {
        private val wifiIcon = WifiIcon(context)

        override fun onLayoutRequested() {
            alignOps.align(this, wifiIcon)
            alignOps.centerVertically(this, wifiIcon)
        }

        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            graphics.fillOval(rect, ThemeColors.white)
        }

        override fun onCreateChildren() {
            alpha = 0f
        }

        override fun createChildren() {
            width = 110f
            height = 110f
            appendChild(wifiIcon)
        }

        fun startAnimation() {
            scaleX = 0f
            scaleY = 0f
            alpha = 1f

            // Half the icon height above the top: with the 39-high icon this is -19.5, the
            // position the icon drops from.
            val finalIconOffset: Float = -(wifiIcon.height / 2)
            // how far the icon bounces up, relative to the spinner height
            val bounceFactorY = 10 / height * 100
            wifiIcon.y = finalIconOffset
            wifiIcon.alpha = 0f

            // Grows the circle from nothing between 0.2s and 0.5s, so the icon steps below begin
            // just as it reaches full size.
            tween({
                scaleX = it
                scaleY = it
            }, { 0f }, { 1f }, duration = 0.3f, delay = 0.2f)
            after(0.5f) {
                tween({ wifiIcon.alpha = it }, { 0f }, { 1f }, duration = 0.2f, easing = Easings3.easeInOutCubic)
                // The three y tweens are chained by their 0, 0.1 and 0.2 delays: drop to 34, rise
                // by bounceFactorY (about 9.09 when height is 110, so to about 24.9), then settle
                // back at 34.
                tween({ wifiIcon.y = it }, { finalIconOffset }, { 34f }, duration = 0.1f, easing = Easings3.easeInOutCubic)
                tween({ wifiIcon.y = it }, { 34f }, { 34 - bounceFactorY }, duration = 0.1f, easing = Easings3.easeInOutCubic, delay = 0.1f)
                tween({ wifiIcon.y = it }, { 34 - bounceFactorY }, { 34f }, duration = 0.1f, easing = Easings3.easeInOutCubic, delay = 0.2f)
            }
        }

        /**
         * A 49 by 39 icon of two curved bands with an X drawn below them.
         */
        class WifiIcon(context: Context) : ValidatedLayout(context) {
            val path = ScaledPath()
            val secondPath = ScaledPath()

            val dotRect1 = Point2(19f, 24f)
            val dotRect2 = Point2(31f, 36f)
            val dotRect3 = Point2(31f, 24f)
            val dotRect4 = Point2(19f, 36f)

            override fun createChildren() {
                width = 49f
                height = 39f
            }

            override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
                // Each band is an outline filled in shale: a short line across one end, a curve
                // over the top, a line down the other end, then a lower curve back to the start.
                path.apply {
                    moveTo(6.0f, 13.5f)
                    lineTo(2.5f, 11.0f)
                    cubicTo(13.5f, -1.5f, 34.5f, -1.5f, 46.5f, 11.0f)
                    lineTo(43.0f, 14.0f)
                    cubicTo(30.0f, 3.5f, 18.5f, 3.5f, 6.0f, 13.5f)
                }.also { origin ->
                    graphics.fillPath(origin, ThemeColors.shale)
                }

                secondPath.apply {
                    moveTo(13.0f, 20.5f)
                    lineTo(9.5f, 17.0f)
                    cubicTo(19.5f, 9.5f, 29.5f, 9.5f, 39.5f, 17.5f)
                    lineTo(36.5f, 20.5f)
                    cubicTo(28.5f, 14.5f, 20.5f, 14.5f, 13.0f, 20.5f)
                }.also { origin ->
                    graphics.fillPath(origin, ThemeColors.shale)
                }

                // The two diagonals between the four points cross to form a 3.5-wide X in the
                // lower middle of the icon.
                graphics.drawLine(ThemeColors.gravel, 3.5f, dotRect1, dotRect2)
                graphics.drawLine(ThemeColors.gravel, 3.5f, dotRect3, dotRect4)
            }
        }
    }
}
