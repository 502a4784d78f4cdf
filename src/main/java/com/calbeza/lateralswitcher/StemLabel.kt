/*
 * Shows a one-line label for a data stem and registers as a delegate of whichever stem is current.
 * Assigning a non-null stem flags the text for a rebuild and asks for a new create pass, in which
 * onCreateChildren picks both the text and its style. The width follows the screen width minus 60
 * through an App observer, and that observer is removed when the stem refreshes.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.sportsbook.App

class StemLabel(context: Context): LabelView(context),StemAware {

	override var stem: Stem? = null
		set(value) {
			// Detaches from the old stem first. Assigning null only detaches and leaves the text
			// as it is.
			field?.removeDelegate(this)

			field = value
			if (value != null) {
				value.addDelegate(this)

				labelChanged = true
				markNeedsCreate()
			}
		}

	var labelChanged = false

	private fun getLeadingLabel():String {
		val parent = stem?.parent?.parent?.data?.getString(HashedValue.topicKey)

		return parent?.split("\u00ac")?.getOrNull(1)?.split(",")?.get(0) ?: ""
	}
	override fun onCreateChildren() {
		if (labelChanged) {
			labelChanged = false
			// The stem's own label, shown in the highlight style, is used only while the text is
			// still empty. Otherwise the leading label is used in the normal style.
			val textFormat = when {
				text == "" -> {
					if (!stem?.data?.getString(HashedValue.labelKey).isNullOrEmpty()) {
						text = stem?.data?.getString(HashedValue.labelKey) ?: ""
						highlightFormat
					} else {
						text = getLeadingLabel()
						normalFormat
					}
				}
				else -> {
					text = getLeadingLabel()
					normalFormat
				}
			}
			this.textFormat = textFormat
		}

		super.onCreateChildren()
	}

	override fun createChildren() {
		App.addObserver(this) {
			width = it.screenWidth - 60
		}
		paddingTop = 14f
		super.createChildren()
	}

	override fun onStemRefresh() {
		App.removeObserver(this)
		super<StemAware>.onStemRefresh()
	}
	/**
	 * Changes only the style and keeps the current text.
	 */
	fun setTextColor(highlighted: Boolean) {
		val textFormat = when {
			highlighted -> highlightFormat
			else -> normalFormat
		}
		this.textFormat = textFormat
	}


	companion object {
		private val normalFormat = TextStyle(Typeface.DEFAULT, 12f, ThemeColors.rose, Gravity.Left)
		private val highlightFormat = TextStyle(Typeface.DEFAULT_BOLD, 12f, ArgbColor(0xffffff, 0.75f),Gravity.Left)
	}


}
