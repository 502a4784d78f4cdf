/*
 * Shows a rounded card built from a payload: a title, one or two labels for each breach, and a
 * closing-in line driven by a countdown. The payload must be set before createChildren runs;
 * otherwise no children are built and no timer starts. After the first layout the card grows open
 * from height 1. collapseAndClose shrinks it to 0, then removes the App observer and detaches it.
 * A touch listener lets the user drag the card inside its parent.
 */
package com.calbeza.mainmodule

import android.content.Context
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import app.theme.ThemeColors
import com.calbeza.gen6.ui.fromPixels
import com.calbeza.gen6.ui.afterLayoutOnce
import com.calbeza.cardstack.CardStackHelper
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.Easings3
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.afterLayoutOnce
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.util.CountdownTimer
import com.calbeza.sportsbook.App

class DialogueView(context: Context): LayoutContainer(context) {
    /**
     * onDialogueClosed is called only from the countdown timer callback.
     */
    var delegate: DialogueDelegate? = null
    var payload: DialogueUIPayload? = null
    private var secondsLeft = 15
    /**
     * Created with the view so that setSecondsLeft can write to it before it is appended.
     */
    var closing = LabelView(context)
    /**
     * Set only by startCountdown.
     */
    var removalTimer: CountdownTimer? = null
    /**
     * Keeps the height that layout produced, drops it to 1, then tweens from 0 back to that height
     * over 0.2 s.
     */
    private fun expandHeight(){
        val fullHeight = height
        height = 1f
        tween(
            {height = it},
            {0f},
            {fullHeight},
            0.2f,
            Easings3.easeInOutCubic
        )
    }
    /**
     * Each "{0}" in closingIn is replaced by the value, so "Closing in {0}" with 15 gives "Closing
     * in 15". If the payload or closingIn is null, the text is empty.
     */
    private fun setSecondsLeft(value: Int){
        closing.text = payload?.closingIn?.replace("{0}",value.toString()) ?: ""
        secondsLeft = value
    }
    /**
     * The start height is read when the tween begins, so a collapse during the expand animation
     * starts from the current height.
     */
    fun collapseAndClose(){
        tween(
            {height = it},
            {height},
            {0f},
            0.2f,
            Easings3.easeInOutCubic
        ).onComplete {
            App.removeObserver(this)
            this.detach()
        }
    }
    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRoundRect(rect, ThemeColors.mist, 2f)
    }
    /**
     * Returns without a timer when there is no payload. The timer takes milliseconds, so 15
     * seconds becomes 15000.
     */
    private fun startCountdown(){
        val duration = payload?.countdownStartInSeconds ?: return
        setSecondsLeft(duration)
        val t = CountdownTimer((duration * 1000), false)
        t.onTick = {
            t.reset()
            this.setSecondsLeft(0)
            delegate?.onDialogueClosed(this)
        }
        t.onFinish = {
            this.setSecondsLeft(Math.ceil(it.remaining.toDouble()).toInt() / 1000)
        }
        t.start()
        removalTimer = t
    }
    override fun createChildren() {
        // Without a payload the card stays empty.
        val payload = this.payload ?: return
        // Clearing postLayout after the first pass makes the expand animation run only once.
        layout = afterLayoutOnce(verticalLayout(5f, 5f, 10f, 5f)) {
            expandHeight()
            postLayout = null
        }
        markTransparent()
        val title = LabelView(context).apply {
            textFormat = titleStyle
            text = payload.title ?: ""
            height = 20f
            percentWidth = WidthFraction.Full.value
        }

        appendChild(title)
        // A breach whose bodyText1 is null adds nothing, even if bodyText2 is set.
        for (breach in payload.breaches){

            val bodyText1 = breach.bodyText1
            val bodyText2 = breach.bodyText2
            // When a breach has both texts, it shows a bold 19-tall line above a smaller 17-tall
            // line.
            if (bodyText1 != null && bodyText2 != null){
                val label1 = LabelView(context).apply {
                    textFormat = bodyBoldStyle
                    text = bodyText1
                    height = 19f
                    percentWidth = WidthFraction.Full.value
                }
                appendChild(label1)

                val label2 = LabelView(context).apply {
                    textFormat = footerStyle
                    text = bodyText2
                    height = 17f
                    percentWidth = WidthFraction.Full.value
                }
                appendChild(label2)
            }else if (bodyText1 != null){
                val label = LabelView(context).apply {
                    textFormat = bodyStyle
                    text = bodyText1
                    height = 19f
                    percentWidth = WidthFraction.Full.value
                }
                appendChild(label)
            }
        }

        // Fills the closing text before the label is added. startCountdown sets it again with the
        // same value.
        setSecondsLeft(payload.countdownStartInSeconds)

        closing.apply {
            textFormat = closingStyle
            percentWidth = WidthFraction.Full.value
            height = 17f
        }

        appendChild(closing)

        setOnTouchListener(DialogDragListener(this))
        startCountdown()

    }

    override fun onLayoutRequested() {
        // Width is capped at 450 once usableWidth reaches 470 and otherwise leaves 20 spare. For
        // example, 400 gives a width of 380 and x of 10, which centres the card.
        width = if (App.usableWidth >= 470f) 450f else App.usableWidth - 20
        x = (App.usableWidth - width) / 2f
        super.onLayoutRequested()
    }

    /**
     *
     * Drag listener for [ValidatedLayout] embedded in a container.
     * Moves the view within its parent's bounds following the user's touch input.
     *
     */
    class DialogDragListener(val dialog: ValidatedLayout) : View.OnTouchListener {

        /**
         * Holds the card's window location taken at ACTION_DOWN, and each move is measured from
         * it.
         */
        var dragOffset: Point2? = Point2(0f, 0f)

        /**
         * Returns false only when the card has no parent. Otherwise every event is consumed,
         * although only down and move events change anything.
         */
        override fun onTouch(v: View?, e: MotionEvent?): Boolean {
            v?.performClick()
            val parentView = dialog.parent ?: return false
            when (e?.action) {
                MotionEvent.ACTION_DOWN -> { dragOffset = Point2(dialog.windowLocation.x, dialog.windowLocation.y) }
                MotionEvent.ACTION_MOVE -> {
                    dragOffset?.let { offset ->
                        val usableWidth = App.usableWidth - dialog.width
                        // Half the spare width. With a usable width of 400 and a card width of
                        // 380, minX is 10, which matches the centred x.
                        val minX = usableWidth / 2
                        val offsetX = (ValidatedLayout.fromPixels(e.rawX) - offset.x).toInt()
                        val x = CardStackHelper.ZERO
                        // A negative position is mirrored to its absolute value
                        val rawX = (if (offsetX < 0) offsetX * -1 else offsetX).toFloat()
                        // Subtracting half the card height keeps the card vertically centred on
                        // the finger.
                        val y = ValidatedLayout.fromPixels(e.rawY) - dialog.height / 2
                        // With a parent 400 wide, this gives 400 - 10 - 380 = 10, so x stays
                        // pinned at 10.
                        val maxX = parentView.width - minX - dialog.width
                        val maxY = parentView.height - dialog.height

                        if (rawX < minX) {
                            dialog.x = minX
                        } else if (rawX > maxX) {
                            dialog.x = maxX
                        } else {
                            dialog.x = rawX
                        }

                        // Keeps the card between the parent's top edge and maxY.
                        if (y < 0) {
                            dialog.y = 0f
                        } else if (y > maxY) {
                            dialog.y = maxY
                        } else {
                            dialog.y = y
                        }
                    }
                }
            }
            return true
        }
    }

    /**
     * Text styles shared by every dialogue. The bold faces are used for the title and for the
     * first line of a two-line breach.
     */
    companion object {
        val titleStyle = TextStyle(Typeface.DEFAULT_BOLD, 14f, ThemeColors.graphite, Gravity.Center)
        val bodyStyle = TextStyle(Typeface.DEFAULT, 13f, ThemeColors.shale,Gravity.Center)
        val bodyBoldStyle = TextStyle(Typeface.DEFAULT_BOLD, 13f, ThemeColors.shale,Gravity.Center)
        val footerStyle = TextStyle(Typeface.DEFAULT, 11f,ThemeColors.shale,Gravity.Center)
        val closingStyle = TextStyle(Typeface.DEFAULT, 11f,ThemeColors.copper,Gravity.Center)
    }
}
