/*
 * Shows a small hint bubble: a bold, centred label whose text is looked up from mlKey, sitting on
 * a rounded panel with a drop shadow and a downward arrow centred under it. Layout sizes the label
 * first, then sizes the bubble around it and places the arrow. A screen observer sets the
 * horizontal position and the slide offset that the fade-in animation uses. The bubble takes
 * itself off PopupManager after a delay of 4 or on any tap.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.ui.AttributedTextView
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.Easings3
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.PopupComponent
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.util.ModuleName
import com.calbeza.sportsbook.App

class LateralSwitcherView(context: Context) : ValidatedLayout(context), PopupComponent {

	private val label = AttributedTextView(context)
	private val arrow = Arrow(context)
	internal var mlKey = "touchandhold"
	private var primaryRect = ScaledRectF()
	private var secondaryRect = ScaledRectF()
	private var slideOffset = 0f

	override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
		with(graphics) {
			fillRoundRect(secondaryRect, ThemeColors.faintShadow, 2f)
			fillRoundRect(primaryRect, ThemeColors.mist, 2f)
		}
	}

	override fun hide() = PopupManager.removePopup(this)

	/**
	 * Value runs from 0 to 1 over 0.75 with a cubic ease-out, so alpha fades in while y rises from
	 * slideOffset + 10 down to slideOffset.
	 */
	override val showAnimation get() = tween({ value ->
		alpha = value
		y = slideOffset + 10f - 10f * value
	}, { 0f }, { 1f }, 0.75f, Easings3.easeOutCubic)

	override fun show() = PopupManager.removePopup(this)
	override fun createChildren() {
		markTransparent()

		with(label) {
			textFormat = titleFormat
			autoSizeToTextHeight = true
			onChanged(mlKey,ModuleName.LateralSwitcher)
			this@LateralSwitcherView.appendChild(this)
		}

		appendChild(arrow)

		after(4f) { PopupManager.removePopup(this) }

		tapHandler = setTapHandler@{ PopupManager.removePopup(this) }
	}

	override fun onLayoutRequested() {
		with(label){
			width = 150f
			val format = formatter
			x = 15f
			y = 13f
			// The label starts 150 wide and shrinks to the text's measured width only when that
			// width is under 120.
			if(format.width < 120f) {
				width = format.width.toFloat()
			}
		}
		// Adds 15 of padding on each side plus 3 for the shadow offset, so a label 100 wide gives
		// a bubble 133 wide.
		width = label.width + 30 + 3
		height = label.height + label.y * 2f + arrow.height

		arrow.y = height - arrow.height
		arrow.x = (width - arrow.width) / 2f

		App.addObserver(this) {
			// Usable width minus 12, minus the left inset (or 6 when there is none), minus the
			// bubble's own height.
			slideOffset = it.usableWidth - 12 - (if (it.leftInset > 0) it.leftInset else 6f) - height
			// Centres the bubble at three tenths of the screen width.
			x = it.screenWidth / 10 * 3 - width / 2
		}

		// The shadow is shifted 4 right and 3 down. Both panels stop 9 above the bottom, which is
		// the arrow's height, so the arrow shows below them.
		secondaryRect.setBounds(4f, 3f, width - 4f, height - 9f)
		primaryRect.setBounds(0f, 0f, width - 4f, height - 9f)
	}

	companion object {
		private val titleFormat = TextStyle(Typeface.DEFAULT_BOLD, 13f, ThemeColors.onyx, Gravity.Center)
	}


	class Arrow(context: Context): ValidatedLayout(context){
		/**
		 * A triangle with its tip at (8, 9) and its base along the top edge from 0 to 16, closed
		 * by repeating the first point.
		 */
		private var points = arrayOf(Point2(8f, 9f), Point2(0f, 0f), Point2(16f, 0f), Point2(8f, 9f))

		override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
			graphics.drawPolygon(points, ThemeColors.mist)
		}

		override fun createChildren() {
			markTransparent()
			width = 16f
			height = 9f
		}
	}
}
