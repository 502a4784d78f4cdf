/*
 * A selectable row whose three child views share one Stem, which the row builds itself from.
 * Assigning stem moves delegate registration and passes the stem to every child. setExpanded takes
 * one child out of the layout and reset puts it back, tweening alpha and x when the animated flag
 * is set. Each layout reset removes the App observer, and one done while detached also drops the
 * stem.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.PageTopicManager
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.AnimationGroup
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.sportsbook.App

class LateralSwitcherItem3(context: Context) : BaseLateralSwitcher(context) {
    /**
     * The row unregisters from the old stem before registering on the new one, so it never stays a
     * delegate of a stem it no longer holds.
     */
    override var stem : Stem? = null
        set(value) {
            field?.removeDelegate(this)
            field = value
            field?.addDelegate(this)
            fadeView.stem = field
            slideView.stem = field
            indicatorView.stem = field
        }
    override var active = false
    private var animated = false
    override var delegate: ItemSelectionListener? = null
    override var animationGroup: AnimationGroup? = null
    private var fadeAnimation: AnimationGroup? = null

    private val bodyView = FullWidthRow(context)
    private val fadeView = LateralSwitcher4(context)
    private val slideView = FixtureNamesView(context)
    private val indicatorView = ShortScoreView(context)

    override var idealScaleFactor: Float = 0.0f
    override var id : String = ""
    override var itemSelected: Boolean = false
    private var label: String = ""

    override fun onLayoutReset() {
        if (parent == null) {
            stem = null
            DataRegistry.dispatcher.unsubscribe(label)
        }
        App.removeObserver(this)
        super.onLayoutReset()
    }

    override fun createChildren() {
        // Width tracks the usable width, e.g. 400 usable gives a width of 375.
        App.addObserver(this) {
            width = it.usableWidth - 25f
        }

        layout = (
            verticalLayout()
        )

        // Without a stem, nothing is appended and the vertical layout stays empty.
        val item = stem ?: return

        // Children and the tap handler exist only when the animated-flag string is present, even
        // if it parses to zero.
        item.data.getString(HashedValue.animatedFlag())?.let {
            buildEventKey(item)?.let { key ->
                id = key
            }

            // A non-numeric flag counts as 0, so "3" enables animation while "abc" or "0" does
            // not.
            animated = (it.toIntOrNull() ?: 0 ) > 0

            appendChild(bodyView)
            bodyView.appendChild(fadeView)
            bodyView.appendChild(slideView)
            bodyView.appendChild(indicatorView)

            // A first tap activates and bolds the row. A second tap only clears active without
            // reverting the formats, and the delegate is told on both.
            tapHandler = setTapHandler@{
                if (!active) {
                    active = true
                    handleSelection()
                } else {
                    active = false
                }
                delegate?.onItemSelected(this, item)
            }
        }
    }

    override fun onLayoutRequested() {
        super.onLayoutRequested()
        // The body row copies this view's height after the base layout pass has run.
        bodyView.height = height
    }

    override fun setExpanded(expand: Boolean) {
        notifyPather()
        // The fade view leaves the layout in both branches, and reset puts it back.
        fadeView.includeInLayout = false

        if (expand) {
            // Expanding hides the fade view instantly, without a tween.
            fadeView.alpha = 0f
        } else {
            // Rows that are not animated skip the collapse tween entirely.
            if (!animated) return
            fadeAnimation?.start()
            // The fade view goes from alpha 1 to 0 while slideView's x goes from 9 to 0, both over
            // animDuration, 0.2 seconds.
            fadeAnimation = AnimationGroup(
                animations = *arrayOf(
                    tween(
                        setter = { fadeView.alpha = it },
                        from = { 1f },
                        to = { 0f },
                        duration = animDuration
                    ),
                    tween(
                        setter = { slideView.x = it },
                        from = { 9f },
                        to = { 0f },
                        duration = animDuration
                    ).onComplete {
                        // Layout and drawing are refreshed once the slide tween completes.
                        markLayoutDirty()
                        invalidateGraphics()
                    }
                )
            )

        }
    }

    override fun setOffset(x: Float, y: Float) {}

    fun resetState() {

    }

    override fun setSpacing(value: Float) {}

    /**
     * Selected state means bold texts and itemSelected set to true. prepareSelection is the dim,
     * plain counterpart.
     */
    override fun handleSelection() {
        notifyPather()
        slideView.applyBoldFormat()
        indicatorView.applyBoldFormats()
        itemSelected = true
    }

    override fun prepareSelection() {
        notifyPather()
        slideView.applyDimFormat()
        indicatorView.applyPlainFormats()
        itemSelected = false
    }

    override fun reset() {
        fadeView.includeInLayout = true
        if (!animated) return

        fadeAnimation?.start()
        // This mirrors the collapse: alpha goes from 0 to 1 and x from 0 to 9 over 0.2 seconds.
        fadeAnimation = AnimationGroup(
            animations = *arrayOf(
                tween(
                    setter = { fadeView.alpha = it },
                    from = { 0f },
                    to = { 1f },
                    duration = animDuration
                ),
                tween(
                    setter = { slideView.x = it },
                    from = { 0f },
                    to = { 9f },
                    duration = animDuration
                ).onComplete {
                    markLayoutDirty()
                    invalidateGraphics()
                }
            )
        )
    }

    companion object {
        private const val animDuration = 0.2f
    }
}
