/*
 * Draws an outlined button whose width follows its localized bold label, clamped between 58 and
 * 96. The label text arrives through onChangedWithTransform, which sets textReady. Before that,
 * pressing and holding for five seconds sends a report. Every release invokes tapHandler and then
 * performClick. The long-press handler and flag exist only between a press and its release or
 * cancel.
 */
package com.calbeza.headermodule

import android.content.Context
import android.graphics.Typeface
import android.view.MotionEvent
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TapEvent
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.horizontalLayout
import com.calbeza.gen6.util.Haptics
import com.calbeza.gen6.util.ModuleName
import com.calbeza.gen6.util.ReportBuilder
import app.theme.ThemeColors

class HeaderButton2(labelMLKey : String, context : Context) : LayoutContainer(context) {

    private val labelKey = labelMLKey
    private val label = HeaderButton(context)
    private var textReady = false


    init {
        label.autoSizeToTextWidth = true
        label.textFormat = TextStyle(Typeface.DEFAULT_BOLD, 12f, ThemeColors.snow, Gravity.Center)
        // The transform returns the text unchanged and is used only to mark the label as loaded.
        label.onChangedWithTransform(labelMLKey, ModuleName.HeaderModule) {
            textReady = true
            it
        }
    }

    override fun onLayoutRequested() {
        // With no text yet, the width is left as it is and only the base layout runs.
        if (label.text.isNullOrEmpty()) {
            super.onLayoutRequested()
            return
        }

        // Adds 10 of padding. A 40-wide label gives 50, which is raised to 58. A 100-wide label
        // gives 110, which is capped at 96.
        var targetWidth = label.formatter.width + 10f

        if (targetWidth > 96f) {
            targetWidth = 96f
        } else if (!(targetWidth > 58f)) {
            targetWidth = 58f
        }

        width = targetWidth
        // The width is set first so that alignment and vertical centring use the clamped value.
        ValidatedLayout.alignOps.align(this, label)
        ValidatedLayout.alignOps.centerVertically(this, label)
        super.onLayoutRequested()
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.drawRoundRectWithBorder(rect, ThemeColors.transparent, ThemeColors.tan, 1f, 2f)
    }

    override fun createChildren() {
        height = 58f
        layout = horizontalLayout(centerVertically = true)
        appendChild(label)

        markTransparent()
    }

    private var longPressHandler: android.os.Handler? = null


    /**
     * This is set when the delayed report runs, and cleared on release or cancel.
     */
    private var longPressFired = false


    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event?.actionMasked) {
            android.view.MotionEvent.ACTION_DOWN -> {

                // With the label loaded, no report is scheduled; the click follows on release.
                if(textReady ) {
                    // Returning here skips scheduling. The report is only possible while the label
                    // is still loading.
                    return true
                }

                // Holding the button for five seconds before its label has loaded generates a report
                longPressHandler = android.os.Handler(android.os.Looper.getMainLooper()).apply {
                    postDelayed({

                        // This rechecks the flag because the label may have loaded during the
                        // five-second wait.
                        if(textReady) return@postDelayed
                        longPressFired = true
                        Haptics.selection(this@HeaderButton2)
                        InfoReporter.log(LogGroup.GENERAL_ENTRY, "Generating OTS report from outline button")
                        ReportBuilder.sendReport()
                        longPressHandler = null

                    }, 5000)

                }
            }

            android.view.MotionEvent.ACTION_UP -> {
                // Releasing before five seconds removes the pending report, so a short press never
                // sends one.
                longPressHandler?.removeCallbacksAndMessages(null)

                // The tap is dispatched on every release, including one that follows a report that
                // already fired.
                tapHandler?.invoke(TapEvent(Point2(event!!.rawX, event.rawY), event))

                longPressFired = false
            }

            android.view.MotionEvent.ACTION_CANCEL -> {
                longPressHandler?.removeCallbacksAndMessages(null)
                longPressHandler = null
                longPressFired = false
            }

        }

        // Only a release triggers the click, and it runs after tapHandler. Every event is consumed
        // by returning true.
        if (event?.actionMasked == android.view.MotionEvent.ACTION_UP) {
            super.performClick()
        }
        return true
    }

    /**
     * The result of the base click is ignored and true is always reported.
     */
    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

}
