/*
 * Header row that shows a preference value on its right and opens a MembersMenuView2 popup to
 * choose it. A tap or showPopup builds a new popup that shares this row's stem, uses this row as
 * its delegate and gets maxHeight as its height. onStemChanged then removes that popup after a
 * delay. PreferenceValueView takes its width from the parent minus the leading label, and
 * onDetachStem ends its observer registration through attach.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.TapEvent
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.after
import com.calbeza.sportsbook.App

open class PreferencePickerItem(context: Context) : MembersMenuHeaderLabel(context), StemListener2 {

    var currentPreference = PreferenceValueView(context)
    var popup: MembersMenuView2?= null
    var maxHeight = 426f

    companion object {
        val rightTextFormat = TextStyle(Typeface.DEFAULT, 14f, ThemeColors.shale, Gravity.Right)
    }

    /**
     * Does the same setup as showPopup but leaves currentProperty unset; popup always points to
     * the newest popup, so that is the one onStemChanged removes.
     */
    override var tapHandler: ((TapEvent) -> Unit)? = {
        val newPopup = MembersMenuView2(context)
        popup = newPopup
        newPopup.stem = stem
        newPopup.delegate = this
        newPopup.height = maxHeight
        PopupManager.addPopupWithDarkwash(newPopup)
        popup?.markLayoutDirty()
    }

    override fun onStemChanged(selectedStem: Stem) {
        // Removal waits for after(2f) instead of happening at once, and popup keeps its reference
        // after the view is removed.
        after(2f) {
            popup?.let { PopupManager.removePopup(it) }
        }
    }

    final override fun createChildren() {
        super.createChildren()
        currentPreference.textFormat = rightTextFormat
        appendChild(currentPreference)
    }

    final override fun onLayoutRequested() {
        super.onLayoutRequested()
        currentPreference.height = height
    }

    fun showPopup(defaultValue: String) {
        val newPopup = MembersMenuView2(context)
        popup = newPopup
        newPopup.stem = stem
        newPopup.delegate = this
        newPopup.currentProperty = defaultValue
        newPopup.height = maxHeight
        PopupManager.addPopupWithDarkwash(newPopup)
        popup?.markLayoutDirty()
    }

    override fun onDetachStem() {
        currentPreference.attach()
    }


    class PreferenceValueView(context: Context) : ContextualView(context) {

        // Width left beside the leading label, minus a fixed margin.
        override var width: Float = 0f
            get() {
                var parentWidth = 0f
                // Each read of width registers this view with App.addObserver; parentWidth becomes
                // the parent's width if the parent is a ValidatedLayout, or else the reported
                // usable width, and it stays 0 until the callback runs.
                App.addObserver(this) { availableSize ->
                    parentWidth = when (parent) {
                        is ValidatedLayout -> (parent as ValidatedLayout).width
                        else -> availableSize.usableWidth
                    }
                }
                // Subtracts the first sibling's formatter width only when that child is a
                // ContextualView, or else 0; for example, a parent of 300 and a label of 120 give
                // 300 - 120 - 20 = 160.
                val leftLabelWidth = if (parent?.children?.get(0) is ContextualView) (parent?.children?.get(0) as? ContextualView)?.formatter?.width ?: 0 else 0
                return parentWidth - leftLabelWidth - 20
            }

        fun attach() {
            App.removeObserver(this)
        }

        
    }



}
