package com.calbeza.cardstack

import android.content.Context
import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import com.calbeza.gen6.ui.toPixels
import com.calbeza.gen6.ui.BitmapView
import com.calbeza.gen6.ui.Bounds
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.sportsbook.App
import app.theme.ThemeColors

/**
 * A stacked card that composites a bitmap snapshot of a page with an overlay
 * [CardBackView] whose opacity is driven by [blend].
 */
class StackedCardView(context: Context) : ValidatedLayout(context) {

	/** Bitmap snapshot of the page. */
	var snapshot: BitmapView? = null

	/** The overlay drawn over the snapshot. */
	private val overlay = CardBackView(context)

    /** The overlay attached in [createChildren]. */
    private var activeOverlay: CardBackView? = null

	/** Y offset of the card relative to the screen top. */
	var cardY:Number = 0

	/** Corner radius of the card, stored in scaled units. */
	var cornerRadius = 0f
		set(value) {
			// The field stores the scaled value.
			// Every change refreshes the outline.
			field = ValidatedLayout.toPixels(value)
			invalidateOutline()
			// Only the first two entries carry the radius; the last two stay 0.
			cornerRadii = floatArrayOf(field, field, 0f, 0f)
		}

	private var cornerRadii = floatArrayOf( 0.0f, 0.0f, 0.0f, 0.0f )

	/**
	 * Transparency value driven during card swipe (0 = fully visible, 1 = fully dimmed).
	 */
	var blend = 1f
		set(value) {
			// At blend 0 the card is opaque and the overlay hidden. At blend 1 the card is at 0.5
			// alpha and the overlay fully opaque.
			alpha = 1f - (0.5f * value)
			overlay.alpha = value
			field = value
		}

	/**
	 * Sub-layout that wraps the snapshot and overlay so they can be
	 * faded as a group.
	 */
	var snapshotComponent: ValidatedLayout = ValidatedLayout(context)

	override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
        graphics.fillCornerRoundRect( rect, ThemeColors.cinder, cornerRadii )
    }

	override fun onCreateChildren() {
			val snapshot = snapshot ?: return
			snapshotComponent.alpha = 1f
			snapshot.alpha = 1f
			overlay.alpha = 0f
	}

	override fun createChildren() {
		// Clipping is set before the early return, so it applies even when there is no snapshot.
		clipToOutline = true
		val snapshot = snapshot ?: return
		snapshotComponent.appendChild(snapshot)
		snapshotComponent.appendChild(overlay)
		appendChild(snapshotComponent)
		outlineProvider = cardOutlineProvider
		// activeOverlay is set only when a snapshot was present.
		activeOverlay = overlay

		App.addObserver( this ) {
			snapshotComponent.width = width
			snapshotComponent.height = height
			overlay.width = width
		}
	}

	/** Taken out of its card stack for good, the card stops following the app size. */
	override fun onLayoutReset() {
		if (parent == null) App.removeObserver(this)
	}

	override fun onLayoutRequested() {
		// The overlay spans from cardY to the bottom. With height 600 and cardY 100, it is 500
		// high at y 100.
		overlay.height  = (height - cardY.toFloat())
		overlay.y = cardY.toFloat()
	}

	/** Rounded outline covering the card plus the inset below it. */
	private val cardOutlineProvider = object : ViewOutlineProvider() {
		override fun getOutline( view: View, outline: Outline ) {
			val scaledWidth = ValidatedLayout.toPixels(widthInt.toFloat())
			// leftInset is added in unscaled units, then the sum is multiplied by density.
			val fullHeight = App.leftInset + heightInt
			outline.setRoundRect(0, 0, scaledWidth.toInt(), (ValidatedLayout.density * fullHeight).toInt(), cornerRadius)
		}
	}
}
