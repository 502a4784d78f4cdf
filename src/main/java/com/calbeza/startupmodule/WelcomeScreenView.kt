/*
 * Shows two images fetched over HTTP from paths in the stem's data, then animates them into a
 * stacked pair. Setting the stem moves this view's delegate registration to the new stem.
 * onCreateChildren starts both loads, and each callback appends, hides and aligns its view and
 * sets a ready flag. layoutPair continues only once both flags are set: it sizes this view,
 * positions the second image and starts the tweens. createChildren tracks App width until the view
 * is detached.
 */
package com.calbeza.startupmodule

import android.content.Context
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.net.HTTPLoader
import com.calbeza.gen6.net.HttpRequest
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.AnimationGroup
import com.calbeza.gen6.ui.BitmapView
import com.calbeza.gen6.ui.Easings3
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.tween
import com.calbeza.sportsbook.App

class WelcomeScreenView(context: Context) : ValidatedLayout(context), StemAware {
    override var stem: Stem? = null
        set(value) {
            // Returning early on an unchanged stem avoids removing and then re-adding the same
            // delegate.
            if (value == field) return
            field?.removeDelegate(this)
            value?.addDelegate(this)
            field = value
        }

    private var firstView: BitmapView? = null
    private var secondView: BitmapView? = null
    private var firstReady = false
    private var secondReady = false

    // spacing
    private val gapY = 60f
    private val gapX = 60f

    private var animDuration: Float = 0.5f
    private var interpolator: (Float) -> Float = Easings3.easeOutCubic
    private var anchorHeight = 0f
    private var animator: AnimationGroup? = null

    override fun onCreateChildren() {
        // If the stem or either image path is missing, no views are created and nothing is loaded.
        val stem = stem ?: return
        val topImagePath = stem.data.getString(HashedValue.bannerImage) ?: return
        val bottomImagePath = stem.data.getString(HashedValue.iconImage) ?: return

        val first = BitmapView(context).also { firstView = it }
        val second = BitmapView(context).also { secondView = it }

        loadImage(topImagePath) { bytes ->
            first.setData(bytes)
            appendChild(first)
            first.alpha = 0f
            first.height = 160f
            first.width = first.naturalWidth
            ValidatedLayout.alignOps.align(this, first)
            notifyPather()
            firstReady = true
            // Both callbacks call layoutPair, and only the later one gets past the ready check, so
            // the order in which the loads finish does not matter.
            layoutPair(second, first)
        }

        loadImage(bottomImagePath) { bytes ->
            second.setData(bytes)
            appendChild(second)
            notifyPather()
            second.alpha = 0f
            second.resizeBitmap(133f, 133f)
            ValidatedLayout.alignOps.align(this, second)
            secondReady = true
            layoutPair(second, first)
        }
    }

    private fun loadImage(path: String, onSuccess: (ByteArray) -> Unit) {
        val loader = HTTPLoader()
        loader.load(DataRegistry.config.domain.toHostWithScheme() + path, HttpRequest())
        loader.onBytes = { onSuccess(it) }
        // On error the view is never appended and its ready flag stays false, so the pair layout
        // and animation never run.
        loader.onError = { ErrorReporter.trace("Error loading welcome screen image ${DataRegistry.config.domain.toHostWithScheme()}$path") }
    }

    // Runs once both images have loaded.
    private fun layoutPair(second: BitmapView, first: BitmapView) {
        if (!firstReady || !secondReady) return
        anchorHeight = second.height
        val childHeight = first.height + second.height
        height = childHeight

        // For example, a width of 400 gives 200 - 30 = 170.
        val xPosOfSecond = width / 2f - gapX / 2f
        notifyPather()

        second.includeInLayout = false
        // With the first image 160 high and the second 133, this gives 160 - 66.5 + 30 = 123.5, so
        // the second image overlaps the lower edge of the first.
        second.y = (first.height - second.height / 2f + gapY / 2f)
        ValidatedLayout.alignOps.align(this, second)

        // animate into place
        animator = AnimationGroup(
            interpolator,
            animDuration,
            animations = *arrayOf(
                tween({
                    // Fades the second image in after one duration.
                    secondView?.alpha = it
                }, { 0f }, { 1f }, animDuration, delay = animDuration),
                tween({
                    // After two durations, shrinks the second bitmap from its width, or 133, to a
                    // square of gapX (60).
                    secondView?.resizeBitmap(it, it)
                }, { secondView?.width ?: 133f }, { gapX }, animDuration, delay = animDuration * 2).onComplete {
                    notifyPather()
                },
                tween({
                    secondView?.x = it
                }, { second.x }, { xPosOfSecond }, animDuration, delay = animDuration * 2f),
                tween({
                    // With the first image 160 high, the height ends at 60 + 160 = 220.
                    height = it
                }, { height }, { gapY + (firstView?.height ?: 160f) }, animDuration, delay = animDuration * 2),
                tween({
                    // This delay is a fixed 2 and does not scale with animDuration.
                    firstView?.alpha = it
                }, { 0f }, { 1f }, animDuration, delay = 2f)
            )
        )
    }

    override fun createChildren() {
        App.addObserver(this) {
            // Width follows usableWidth on every App update, and children that already exist are
            // realigned.
            width = it.usableWidth
            firstView?.let { ValidatedLayout.alignOps.align(this, it) }
            secondView?.let { ValidatedLayout.alignOps.align(this, it) }
        }
    }
    override fun onDetachedFromWindow() {
        // Unregisters the observer added in createChildren, so App updates stop resizing a
        // detached view.
        App.removeObserver(this)
        super.onDetachedFromWindow()
    }
}
