/*
 * Draws a thin loading bar with a highlight segment sweeping back and forth along it, above a
 * taller track, and reacts to slow or failed loads. createChildren sizes the view, starts two
 * countdown timers and slides the bar down, and the first onLayoutRequested starts the looping
 * sweep. When the first timer fires, the label warns and the edit-bets module switches to skeleton
 * style. When the second fires, it sets loadTimedOut and calls markNeedsCreate, so
 * onCreateChildren recolours the bar and adds a refresh button. Tapping that button reloads the
 * web view, spins the icon, and resetAnimation clears the state and restarts the timers.
 */
package com.calbeza.cardstack

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.LayoutStyle
import com.calbeza.gen6.ui.AnimationGroup
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.BitmapView
import com.calbeza.gen6.ui.Bounds
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WebViewContainer
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.util.CountdownTimer
import com.calbeza.gen6.util.ModuleName

class LoadingBar(context: Context) : ValidatedLayout(context) {
    var barColor: ArgbColor = ThemeColors.cocoa
    var highlightColor: ArgbColor = ThemeColors.chestnut
    private var trackColor: ArgbColor = ThemeColors.cedar
    private var highlightScale: Double = 0.6

    /**
     * Left edge of the highlight. It starts at -75, a full maximum highlight width off the left
     * edge, so each sweep enters from outside the bar.
     */
    var progressX: Float = -75F
        set(value) {
            field = value
            invalidateGraphics()
        }

    /**
     * Far end of the current sweep. onLayoutRequested sets it to width + 75, and each finished
     * pass swaps it with progressResetX.
     */
    private var progressEndX: Float = 0F
    /**
     * Vertical offset of the bar. It is tweened between 0 and 46, and paintGraphics and the child
     * positions are all computed relative to it.
     */
    private var barY: Float = 50F
    private val loadingLabel = ContextualView(context)
    private var refreshIcon: BitmapView? = null
    private var refreshButton: ValidatedLayout? = null
    /**
     * Ensures the sweep is started only by the first layout after creation or after a reset.
     */
    private var layoutStarted = false

    private var progressResetX: Float = -75F

    var webview : WebViewContainer? = null
    private fun resetAnimation(){
        tween({v ->
            markLayoutDirty()
            invalidateGraphics()
            barY = v
        }, {barY}, {46F}, 0.2F).onComplete {
            refreshButton?.detach()
            slowWarningShown = false
            loadTimedOut = false
            // Clearing this, together with markLayoutDirty, lets the next onLayoutRequested start
            // a fresh sweep.
            layoutStarted = false
            markLayoutDirty()
            // Both ends go back to -75, so the next sweep starts from the left whichever way the
            // last pass ended.
            progressX = -75F
            progressResetX = -75F
            startTimers()
        }


        // Colours are restored at once, before the slide tween above completes.
        trackColor = ThemeColors.cedar
        barColor = ThemeColors.cocoa
    }

    private var slowWarningShown = false
    private var loadTimedOut = false
    private var slowTimer: CountdownTimer? = null
    private var loadTimer: CountdownTimer? = null
    /**
     * Sets loadTimedOut so the sweep stops after its current pass. Since markNeedsCreate is not
     * called, no refresh button is added here.
     */
    fun cancelLoading(){
        slowTimer?.stop()
        loadTimer?.stop()
        DataRegistry.dataSource?.editBetsModule?.setStyle(LayoutStyle.Skeleton)
        loadTimedOut = true
    }
    override fun onCreateChildren() {
        if(loadTimedOut){
            loadingLabel.onChanged("failedloadingresource", ModuleName.CardStack)
            tween({v ->
                invalidateGraphics()
                barColor = ArgbColor.interpolate(ThemeColors.cocoa, ThemeColors.violet, v)
                trackColor = ArgbColor.interpolate(ThemeColors.cedar, ThemeColors.lavender, v)
            }, {1F}, {0F}, 0.2F)
            // The 45-wide button sits 5 px from the right edge. It is kept in refreshButton so
            // resetAnimation can detach it.
            val c = ValidatedLayout(context).apply {
                refreshButton = this
                height = this@LoadingBar.height
                this.width = 45F
                y = 4F
                x = this@LoadingBar.width - 50F
            }
            refreshIcon = BitmapView(context).apply {
                name = "cardstack/refresh.png"
                resizeBitmap(19F, 19F)
                width = 19F
                height = 19F
                y = 13F
            }
            ValidatedLayout.alignOps.align(c, refreshIcon!!)
            c.appendChild(refreshIcon!!)
            this@LoadingBar.appendChild(c)
            // Rotates the icon a full turn (2π radians) and then resets.
            c.tapHandler = {
                reloadEditBets()
                tween({v ->
                    refreshIcon?.rotationX = v
                }, {0F}, {6.28319F}, 0.2F).onComplete {
                    resetAnimation()
                }
            }
        }
    }
    override fun createChildren() {
        markTransparent()
        percentWidth = WidthFraction.Full.value
        height = 50F
        startTimers()
        loadingLabel.onChanged("takinglongerthanexpected", ModuleName.CardStack)
        loadingLabel.autoSizeToTextHeight = true
        loadingLabel.textFormat = TextStyle(Typeface.DEFAULT, 12F, ThemeColors.ivory, Gravity.Center)
        appendChild(loadingLabel)
        tween({v ->
            barY = v
            invalidateGraphics()
        }, {barY}, {46F}, 0.2F, delay = 0.7F)
    }

    private fun startTimers(){
        // The timeout waits twice as long as the slow warning. Both timers start together, so the
        // failure state follows the warning after the same delay again.
        val slow = CountdownTimer(5000, false)
        slowTimer = slow
        slow.onFinish = {
            loadingLabel.onChanged("takinglongerthanexpected", ModuleName.CardStack)
            slowWarningShown = true
            DataRegistry.dataSource?.editBetsModule?.setStyle(LayoutStyle.Skeleton)
        }
        slow.start()
        val loadTimeout = CountdownTimer(10000, false)
        loadTimer = loadTimeout
        loadTimeout.onFinish = {
            loadTimedOut = true
            markNeedsCreate()
        }
        loadTimeout.start()
    }
    private fun startIntroAnimations() {
        // Once the warning has been shown, moves the bar back to the top and centres the label
        // vertically in the 50 px height.
        if (slowWarningShown) {
            tween({v ->
                barY = v
                invalidateGraphics()
            }, {barY}, {0F}, 0.35F)
            AnimationGroup(null, null, null,
                tween({ v ->
                    barY = v
                    invalidateGraphics()
                }, { barY }, { 0F }, 0.35F),
                tween({ v ->
                    loadingLabel.y = v
                }, {loadingLabel.y}, {(height/2) - (loadingLabel.formatter.height.toFloat()/2) + 2F}, 0.35F)
            )
            slowWarningShown = false
        }

        // The ends are captured before the group starts, because onComplete swaps the fields while
        // this pass may still be reading them.
        val sweepStart = progressX
        val sweepEnd = progressEndX
        AnimationGroup(null, null, null,
            tween({ v ->
                highlightScale = v.toDouble()
            }, {0.6F}, {1F}, 0.5F, delay = 0.5F).then {
                tween({ v ->
                    highlightScale = v.toDouble()
                }, {1F}, {0.6F}, 0.5F)
            },
            tween({ v ->
                progressX = v
            }, {sweepStart}, {sweepEnd}, 1F, delay = 0.5F).onComplete {
                // Swap the sweep's end points so the next pass runs the other way
                val t = progressEndX
                // With width 300, the first pass runs from -75 to 375. After the swap progressEndX
                // is -75 and progressResetX is 375, so the next pass runs from 375 back to -75.
                progressEndX = progressResetX
                progressResetX = t
                // Recursing here loops the sweep until a timeout or cancelLoading sets
                // loadTimedOut.
                if (!loadTimedOut) {
                    startIntroAnimations()
                }
            }
        )
    }

    fun reloadEditBets(){
        DataRegistry.dataSource?.webView?.reload()
    }

    override fun onLayoutRequested() {
        refreshIcon?.let{
            val iconSize = 16F
            val padding = 4F
            // With height 50, the icon's y is 4 + (50 - 4 - 16) / 2 = 19, plus barY.
            it.y = padding + ((height - padding - iconSize) / 2F) + barY
        }
        loadingLabel.width = width
        loadingLabel.y = barY + (loadingLabel.formatter.height.toFloat() / 2)
        progressEndX = width + 75F

        if (!layoutStarted) {
            startIntroAnimations()
            layoutStarted = true
        }
    }
    /**
     * Draws a 4 px bar, then a highlight 45 to 75 px wide depending on highlightScale, then a 46
     * px track directly beneath the bar.
     */
    override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
        graphics.fillRect(Bounds(0F, barY, rect.width(), 4F), barColor)
        graphics.fillRect(Bounds(progressX, barY, (highlightScale*75F).toFloat(), 4F), highlightColor)
        graphics.fillRect(Bounds(0F, barY + 4, rect.width(), 46F), trackColor)
    }
}
