/*
 * Shows one event's stem as a horizontal row: a full-width container holds an overlay, the fixture
 * names and a short score. Setting the stem moves this view's delegate registration from the old
 * stem to the new one and hands the stem to all three children. The stem must be set before
 * createChildren runs, because without one it adds no children and no tap handler. Selecting and
 * expanding swap text styles and tween the overlay's alpha against the names' x offset, replacing
 * the stored animation group each time.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.AnimationGroup
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.horizontalLayout
import com.calbeza.gen6.ui.tween
import com.calbeza.sportsbook.App

class LateralSwitcher3(context: Context) : BaseLateralSwitcher(context) {
    private val header = FullWidthContainer(context)
    private val overlay = LateralSwitcher4(context)
    private val slider = FixtureNamesView(context)
    private val footer = ShortScoreView3(context)

    // Built from the stem on first read and cached until set again.
    override var id: String = ""
        get() {
            // An empty string marks the key as not yet built, so a stem whose key comes back null
            // or empty is rebuilt on every read.
            if (field != "") return field
            val eventStem = stem ?: return ""
            return buildEventKey(eventStem).orEmpty().also { field = it }
        }

    override var stem: Stem? = null
        set(value) {
            // An equal stem returns early, so the delegates and children are left alone.
            if (field == value) return
            val previous = field
            // The old stem drops this delegate before the new stem gains it.
            previous?.removeDelegate(this)
            value?.addDelegate(this)
            overlay.stem = value
            slider.stem = value
            footer.stem = value
            field = value
        }
    override var delegate: ItemSelectionListener? = null
    override var itemSelected: Boolean = false
    override var active: Boolean = false
    override var animationGroup: AnimationGroup? = null
    override var idealScaleFactor: Float = 0f

    override fun setExpanded(expanded: Boolean) {
        // The overlay leaves layout in both branches; only reset puts it back.
        overlay.includeInLayout = false
        if (expanded) {
            // Expanding hides the overlay at once, with no tween.
            overlay.alpha = 0f
        } else {
            animationGroup?.start()
            // Fade the overlay out and slide the names back into place.
            animationGroup = AnimationGroup(null, null, null,
                tween({ overlay.alpha = it }, { 1f }, { 0f }, ANIMATION_DURATION),
                tween({ slider.x = it }, { 9f }, { 0f }, ANIMATION_DURATION)
                    .onComplete {
                        // Layout is scheduled only once the slide ends, after the names are back
                        // at x 0.
                        scheduleLayout()
                        markLayoutPending()
                    }
            )
        }
    }

    fun reset2() {}

    override fun setOffset(offsetX: Float, offsetY: Float) {}

    override fun setSpacing(spacing: Float) {}

    override fun handleSelection() {
        slider.applyBoldFormat()
        footer.applyPrimaryStyle()
        itemSelected = true
    }

    override fun prepareSelection() {
        slider.applyDimFormat()
        footer.applySecondaryStyle()
        itemSelected = false
    }

    override fun createChildren() {
        // Width follows the usable width less 25, so a usable width of 400 gives a width of 375.
        App.addObserver(this) { width = it.usableWidth - 25f }

        layout = horizontalLayout()

        // With no stem there is no key, no children and no tap handler.
        val eventStem = stem ?: return
        val key = buildEventKey(eventStem)
        if (key != null) {
            id = key
        }

        appendChild(header)
        header.appendChild(overlay)
        header.appendChild(slider)
        header.appendChild(footer)

        // A tap toggles active, and handleSelection runs only on the inactive-to-active tap. Every
        // tap reports the stem captured above to the delegate.
        tapHandler = {
            if (!active) {
                active = true
                handleSelection()
            } else {
                active = false
            }
            delegate?.onItemSelected(this, eventStem)
        }
    }

    override fun onDetachedFromWindow() {
        // The stem is cleared only when there is no parent, which also unregisters this delegate
        // from it.
        if (parent == null) stem = null
        App.removeObserver(this)
        super.onDetachedFromWindow()
    }

    override fun onLayoutRequested() {
        super.onLayoutRequested()
        // The header takes the row's height on every layout request.
        header.height = height
    }

    override fun reset() {
        overlay.includeInLayout = true
        animationGroup?.start()
        // Fade the overlay in and slide the names aside.
        animationGroup = AnimationGroup(null, null, null,
            tween({ overlay.alpha = it }, { 0f }, { 1f }, ANIMATION_DURATION),
            tween({ slider.x = it }, { 0f }, { 9f }, ANIMATION_DURATION)
                .onComplete {
                    scheduleLayout()
                    markLayoutPending()
                }
        )
    }

    companion object {
        const val ANIMATION_DURATION = 0.2f
        /**
         * The three styles differ only in typeface or color: all are 14 and right-aligned.
         */
        val boldTextStyle = TextStyle(Typeface.DEFAULT_BOLD, 14f, ThemeColors.butter, Gravity.Right)
        val defaultTextStyle = TextStyle(Typeface.DEFAULT, 14f, ThemeColors.butter, Gravity.Right)
        val secondaryTextStyle = TextStyle(Typeface.DEFAULT, 14f, ThemeColors.fog, Gravity.Right)
    }
}
