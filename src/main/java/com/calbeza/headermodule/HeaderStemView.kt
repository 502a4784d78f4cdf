/*
 * Builds a 44-point header bar for a stem: a hint label and a press-and-hold button, placed at the
 * right edge of the parent. Pressing the button slides a plum fill across it and starts a
 * one-second countdown. When the countdown ticks while the press is still held, the view requests
 * the stem's suspend path from the configured domain. Success and failure both show a
 * ContinueCardView popup, whose button removes the popup and hands control to LoginSingleton.
 * Releasing or cancelling the touch before the tick resets the fill, the timer and the title
 * style.
 */
package com.calbeza.headermodule

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.view.MotionEvent
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.net.HTTPLoader
import com.calbeza.gen6.net.HttpRequest
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.gen6.ui.AttributedTextView
import com.calbeza.gen6.ui.Bounds
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.Easings3
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.PopupComponent
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.TweenAnimation
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.afterLayout
import com.calbeza.gen6.ui.afterLayoutOnce
import com.calbeza.gen6.ui.horizontalLayout
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.ui.defaultEase
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.util.CountdownTimer
import com.calbeza.gen6.util.Haptics
import com.calbeza.gen6.util.ModuleName
import com.calbeza.loginmodule.LoginSingleton
import app.theme.ThemeColors

class HeaderStemView(context: Context) : LayoutContainer(context), StemAware {

    /**
     * Moves this view's delegate registration from the old stem to the new one, so only the
     * current stem reaches it.
     */
    override var stem: Stem? = null
        set(value) {
            field?.removeDelegate(this)
            field = value
            value?.addDelegate(this)
        }

    private val holdLabel = HoldLabelView(context)
    private val holdButton = HoldButtonView(context = context, holdButton = holdLabel)

    override fun createChildren() {

        height = 44f

        // Without a stem no children are built and only the height is set, so the stem must be
        // assigned before createChildren runs.
        val s = stem ?: return

        // After each horizontal layout the container right-aligns itself with a 62-point margin;
        // for example, a parent 400 wide and a view 200 wide gives x = 138.
        layout = (afterLayout(horizontalLayout(17f, 0f, 0f, 0f, true)) {
            val parent = parent as? ValidatedLayout
            parent?.let {
                x = it.width - width - 62f
            }
        })

        // The hint starts fully transparent; the hold button's ACTION_DOWN sets it to alpha 1.
        holdLabel.alpha = 0f
        appendChild(holdLabel)

        val container = LayoutContainer(context)
        container.height = height
        appendChild(container)

        holdButton.stem = s
        holdButton.height = height
        container.appendChild(holdButton)
        // The button is 27 high inside a 44-high container, so it is centered vertically rather
        // than top-aligned.
        ValidatedLayout.alignOps.centerVertically(container, holdButton)
    }

    /**
     * Draws only a 1-point stone border with a transparent fill; it is excluded from layout, so
     * its owner sets its size by hand.
     */
    class LeftDividerView(context: Context) : ValidatedLayout(context) {
        override fun createChildren() {
            markTransparent()
            includeInLayout = false
        }
        /**
         * Is sized by HoldButtonView's width and height setters and onLayoutRequested, not by the
         * horizontal layout.
         */
        override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
            graphics.drawRoundRectWithBorder(rect, fillColor = ThemeColors.transparent, borderColor = ThemeColors.stone, borderWidth = 1f, cornerRadius = 2f)
        }
    }

    class HairlineView(context: Context) : ValidatedLayout(context) {
        override fun createChildren() {
            markTransparent()
            includeInLayout = false
        }
        override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
            graphics.fillRoundRect(rect, ThemeColors.plum, 2f)
        }
    }

    /**
     * Is the plum progress fill; HoldButtonView parks it at x = -width and slides it to the right
     * while the button is held.
     */
    class FillView(context: Context) : ValidatedLayout(context) {

        override fun createChildren() {
            markTransparent()
            includeInLayout = false
        }

        override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
            graphics.fillRect(rect, ThemeColors.plum)
        }
    }

    class HoldLabelView(context: Context) : LayoutContainer(context) {

        private val textLabel = AttributedTextView(context)
        private val chevronIcon = ChevronIconView(context)

        class ChevronIconView(context: Context) : ValidatedLayout(context) {

            // These three points draw a right-pointing chevron, from (1,19) to the tip (6,23) and
            // back to (1,27), 6 points wide.
            private val upperPoint = Point2(1f, 19f)
            private val middlePoint = Point2(6f, 23f)
            private val lowerPoint = Point2(1f, 27f)

            override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
                graphics.drawLine(ThemeColors.silver, 1f, upperPoint, middlePoint)
                graphics.drawLine(ThemeColors.silver, 1f, middlePoint, lowerPoint)
            }
        }

        override fun createChildren() {
            // With 5 spacing, a 130-wide text and a 6-wide chevron, the row is 141 wide.
            layout = horizontalLayout(5f, 0f, 0f, 0f, true)
            height = 44f

            // Sets the label from the "keephold" entry of the header module.
            textLabel.onChanged("keephold", ModuleName.HeaderModule)
            appendChild(textLabel)
            appendChild(chevronIcon)
        }

        /**
         * Reapplies the right-aligned bold style and the fixed sizes before each layout pass, then
         * lets the base class lay out the row.
         */
        override fun onLayoutRequested() {
            textLabel.textFormat = TextStyle(
                typeface = Typeface.DEFAULT_BOLD,
                fontSize = 11f,
                color = ThemeColors.silver,
                alignment = Gravity.Right
            )
            textLabel.height = height
            textLabel.width = 130f

            chevronIcon.height = height
            chevronIcon.width = 6f
            super.onLayoutRequested()
        }
    }

    class ContinueCardView(context: Context) : LayoutContainer(context), PopupComponent, StemAware {

        override var stem: Stem? = null
            set(value) {
                field?.removeDelegate(this)
                value?.addDelegate(this)
                field = value
            }

        private val titleLabel = AttributedTextView(context)
        private val subtitleLabel = AttributedTextView(context)
        private val continueButton = ContinueButton(context)

        override fun createChildren() {

            val s = stem

            // Centers the card in its parent once, after the first layout pass only.
            layout = (
                afterLayoutOnce(verticalLayout(15f, 25f, 10f, 5f)) {
                    val parent = parent as? ValidatedLayout ?: return@afterLayoutOnce
                    ValidatedLayout.alignOps.align(parent, this)
                    ValidatedLayout.alignOps.centerVertically(parent, this)
                }
            )

            width = 310f

            // A missing stem or missing data leaves the title and the subtitle as empty strings.
            val titleString = s?.data?.let { d -> HashedValue.popupTitle(d) } ?: ""
            titleLabel.onChanged(titleString, ModuleName.HeaderModule)
            titleLabel.autoSizeToTextHeight = true

            val subtitleString = s?.data?.getString(HashedValue.popupSubtitleKey()) ?: ""
            subtitleLabel.onChanged(subtitleString, ModuleName.HeaderModule)
            subtitleLabel.textFormat = TextStyle(
                typeface = Typeface.DEFAULT,
                fontSize = 13f,
                color = ThemeColors.shale,
                alignment = Gravity.Center
            )

            subtitleLabel.autoSizeToTextHeight = true

            appendChild(titleLabel)
            appendChild(subtitleLabel)
            appendChild(continueButton)

            // The tap removes this card from PopupManager before LoginSingleton handles the
            // session response.
            continueButton.tapHandler = {
                PopupManager.removePopup(this)
                LoginSingleton.getInstance().handleSessionResponse()
            }
        }

        /**
         * The widths follow the card width: with width 310 the title is 270 and the subtitle 290,
         * and the button fills the full width.
         */
        override fun onLayoutRequested() {
            titleLabel.textFormat = TextStyle(
                typeface = Typeface.DEFAULT,
                fontSize = 15f,
                color = ThemeColors.graphite,
                alignment = Gravity.Center
            )
            titleLabel.paddingLeft = 10f
            titleLabel.width = width - 40f

            subtitleLabel.width = width - 20f
            subtitleLabel.paddingLeft = 10f

            continueButton.width = width
            super.onLayoutRequested()
        }

        override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
            graphics.fillRoundRect(rect, ThemeColors.steel, 2f)
        }

        class ContinueButton(context: Context) : ContextualView(context) {

            override fun createChildren() {
                super.createChildren()
                onChanged("continue", ModuleName.HeaderModule)
                textFormat = TextStyle(
                    typeface = Typeface.DEFAULT_BOLD,
                    fontSize = 15f,
                    color = ThemeColors.khaki,
                    alignment = Gravity.Center
                )
                height = 45f
                percentWidth = WidthFraction.Full.value
            }

            override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
                graphics.drawRoundRectWithBorder(rect, ThemeColors.plum, ThemeColors.plum, 1f, 2f)
            }
        }
    }

    /**
     * The holdButton parameter is the view whose alpha is raised on ACTION_DOWN; HeaderStemView
     * passes its HoldLabelView here.
     */
    class HoldButtonView(context: Context, val holdButton: ValidatedLayout) : LayoutContainer(context), StemAware {

        override var stem: Stem? = null
            set(value) {
                // The equality check skips re-registering when the same stem is assigned again.
                if (field == value) return
                field?.removeDelegate(this)
                field = value
                value?.addDelegate(this)
            }

        /**
         * Is shared across every hold; it gets the current stem just before each popup.
         */
        private val cardView = ContinueCardView(context)

        private val titleLabel = HoldTitleLabel(context)
        private val leftLine = LeftDividerView(context)
        private val topLine = HairlineView(context)
        private val fillView = FillView(context)

        private var slideAnimator: TweenAnimation? = null
        private var holdTimer: CountdownTimer? = null
        private var holdActive = false

        /**
         * Keeps the decorations the same width as the button and parks the fill one full width to
         * the left, so it covers nothing until the slide starts. It also copies the width to the
         * parent container.
         */
        override var width: Float = 0f
            set(v) {
                if (field == v) return
                field = v
                leftLine.width = field
                leftLine.invalidateGraphics()
                topLine.width = field
                topLine.invalidateGraphics()
                fillView.width = field
                fillView.x = -field
                fillView.invalidateGraphics()
                (parent as? ValidatedLayout)?.let { p ->
                    p.width = field
                    notifyPather()
                }
            }

        /**
         * A height change redraws the decorations, marks layout dirty and recenters the button
         * vertically in its parent.
         */
        override var height: Float = 0f
            set(v) {
                if (field == v) return
                field = v
                leftLine.invalidateGraphics()
                topLine.invalidateGraphics()
                fillView.invalidateGraphics()
                markLayoutDirty()
                (parent as? ValidatedLayout)?.let { p -> ValidatedLayout.alignOps.centerVertically(p, this) }
            }

        override fun createChildren() {

            height = 27f

            // Children are added back to front: the hairline, then the fill, then the border, so
            // the border stays visible over the sliding fill.
            appendChild(topLine)
            appendChild(fillView)
            appendChild(leftLine)
            layout = horizontalLayout(8f, 6f, 11f, 6f, true)

            val titleText = stem?.let { s ->
                s.data.getString(HashedValue.holdButtonTextKey()) ?: ""
            } ?: ""
            // The transform returns the text unchanged and calls notifyPather on each change.
            titleLabel.onChangedWithTransform(titleText, ModuleName.HeaderModule) { text ->
                notifyPather()
                text
            }
            appendChild(titleLabel)
        }

        override fun performClick(): Boolean {
            super.performClick()
            return true
        }

        /**
         * Returns true for every event, so this view keeps receiving the gesture through to UP or
         * CANCEL.
         */
        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(event: MotionEvent?): Boolean {

            when (event?.actionMasked) {
                MotionEvent.ACTION_DOWN -> {

                    // A second ACTION_DOWN during an active hold is swallowed, so it cannot start
                    // a second timer or animation.
                    if (holdActive) return true

                    holdButton.alpha = 1f

                    topLine.alpha = 0.2f
                    titleLabel.textFormat = TextStyle(
                        typeface = Typeface.DEFAULT,
                        fontSize = 11f,
                        color = ThemeColors.silver,
                        alignment = Gravity.Center
                    )
                    titleLabel.markNeedsCreate()

                    // Tweens fillView.x from -width to 1.
                    slideAnimator = tween(
                        { t -> fillView.x = t },
                        { -width },
                        { 1f },
                        1f,
                        defaultEase
                    )

                    holdActive = true
                    // Holding for the full second suspends the account
                    holdTimer = CountdownTimer(1000)
                    // The request is sent only if the stem data yields a suspend path. After
                    // sending, the timer is stopped and cleared, so one hold sends it once.
                    holdTimer?.onTick = { countdownTimer ->
                        if (holdActive) {

                            val holdEndpoint = stem?.data?.let { d -> HashedValue.suspendPath(d) }

                            if (holdEndpoint != null) {
                                val loader = HTTPLoader()
                                loader.load(DataRegistry.config.domain.toHostWithScheme() + holdEndpoint, HttpRequest())
                                loader.onBytes = {
                                    InfoReporter.log(LogGroup.USER_ACTION_ENTRY, "Suspended customer account")
                                    cardView.stem = stem
                                    PopupManager.addPopup(cardView)
                                }
                                loader.onError = { error ->
                                    ErrorReporter.trace("Failed to suspend customer account -> $error")
                                    cardView.stem = stem
                                    PopupManager.addPopup(cardView)
                                }
                                Haptics.success(this)
                                holdTimer?.stop()
                                holdTimer = null
                            }
                        }
                    }
                    holdTimer?.start()
                }

                // Undoes the press: cancels the slide, snaps the fill back to -width, clears
                // holdActive and the timer, and restores the oatmeal title style.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {

                    slideAnimator?.cancel()
                    fillView.x = -width
                    holdActive = false

                    holdTimer?.stop()
                    holdTimer = null

                    titleLabel.textFormat = TextStyle(
                        typeface = Typeface.DEFAULT,
                        fontSize = 11f,
                        color = ThemeColors.oatmeal,
                        alignment = Gravity.Center
                    )
                    titleLabel.markNeedsCreate()
                }
            }
            // Calls performClick on every event, including ACTION_MOVE; the return value is
            // ignored.
            super.performClick()

            return true
        }

        /**
         * Turns on autoSizeToTextHeight before the base createChildren runs, then applies the idle
         * oatmeal style at a fixed width of 120.
         */
        class HoldTitleLabel(context: Context) : AttributedTextView(context) {
            override fun createChildren() {
                autoSizeToTextHeight = true
                super.createChildren()
                textFormat = TextStyle(
                    typeface = Typeface.DEFAULT,
                    fontSize = 11f,
                    color = ThemeColors.oatmeal,
                    alignment = Gravity.Center
                )
                width = 120f
            }
        }

        /**
         * The sizes follow the height; with a height of 27 the fill is 23 high at y = 1 and the
         * border is 25 high. The hairline stays at alpha 0 until ACTION_DOWN raises it to 0.2.
         */
        override fun onLayoutRequested() {
            super.onLayoutRequested()
            topLine.height = height
            topLine.alpha = 0f

            fillView.height = height - 4f
            fillView.y = 1f

            leftLine.height = height - 2f
        }
    }
}
