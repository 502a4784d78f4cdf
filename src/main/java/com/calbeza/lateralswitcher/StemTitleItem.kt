/*
 * A title item that shows a text attribute of its stem, picked by stemAttributeName, on top of the
 * base item. Setting the stem moves the delegate registration and marks a refresh, which the next
 * create pass applies before the base class builds its own children.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem

class StemTitleItem(context: Context) : LateralSwitcherItem5(context) {


    var stemAttributeName = HashedValue.titleKey()


    override var stem: Stem?
        get() = _stem
        set(value) {
            _stem?.removeDelegate(this)
            value?.addDelegate(this)
            // The refresh is flagged even when the same stem is set again.
            needsRefresh = true
            _stem = value
            markNeedsCreate()
        }
    private var _stem: Stem? = null

    private var needsRefresh = false


    override fun onLayoutReset() {
        if (parent == null) {
            stem = null
        }
    }

    override fun onCreateChildren() {
        if (needsRefresh) {
            needsRefresh = false
            // The title is only set when the stem has the attribute; the second key wins when present
            stem?.data?.getString(stemAttributeName)?.let { value ->
                title.text = stem?.data?.getString(HashedValue.fallbackTitleKey()) ?: value
            }
            updateUnderline()
        }
        super.onCreateChildren()
    }

    override fun createChildren() {
        super.createChildren()
        tapHandler = setTapHandler@{
            // Taps are ignored while the item is fully transparent. Otherwise, selecting applies
            // layout before the bold handling, and deselecting refreshes the display.
            if (alpha == 0f) {
                return@setTapHandler
            }
            if (!active) {
                active = true
                applyLayout()
                handleSelection()
            } else {
                active = false
                refreshDisplay()
            }
            stem?.let { delegate?.onItemSelected(this, it) }
        }
    }

}
