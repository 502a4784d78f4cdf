/*
 * A tab label bound to the stem's text attribute, sized to its text width plus 25 with the extra
 * split equally as padding on each side. clear3 switches to the bold style and refresh to the
 * regular one; both clear the sized flag and mark layout dirty so the next layout pass recomputes
 * the width. A tap reports the view to its delegate through onStateChanged.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.ui.StemAttributeView
import com.calbeza.gen6.ui.TapEvent
import com.calbeza.gen6.util.ModuleName

class TopicTextView(context: Context): StemAttributeView(context), TopicView {

    override var padding: Float = 0f
    override var topicId: String? = ""

    override var tapHandler: ((TapEvent) -> Unit)? = { delegate?.onStateChanged(this) }

    override var delegate: MembersMenuListener3? = null
    private var sized = false

    override fun createChildren() {
        moduleName = ModuleName.MembersMenuModule

        super.createChildren()

        stemAttributeName = HashedValue.text
        refresh()
        transformBy = {
            sized = false
            it
        }
        autoSizeToTextWidth = true
    }

    override fun onLayoutRequested() {
        super.onLayoutRequested()
        if(!sized) {
            sized = true
            formatter.let {
                // For example, a text width of 60 gives a width of 85 and a padding of 12.5.
                width = (it.width + 25f)
                padding = (width - it.width) / 2
            }
        }
    }

    override fun clear3() {
        textFormat = MembersMenuTabBar.boldStyle
        sized = false

        markLayoutDirty()
    }

    override fun refresh() {
        textFormat = MembersMenuTabBar.regularStyle
        sized = false

        markLayoutDirty()
    }

}
