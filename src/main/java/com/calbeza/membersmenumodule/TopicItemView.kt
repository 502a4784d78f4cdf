/*
 * Stem attribute view for the members menu that, once its children are built, passes its stem to
 * delegate.onStemChanged when both are set; refresh and clear3 do nothing.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.ui.StemAttributeView
import com.calbeza.gen6.util.ModuleName

internal class TopicItemView(context: Context): StemAttributeView(context), TopicView{

    override var delegate: MembersMenuListener3? = null
    override var topicId: String? = ""
    override var padding = 0f

    override fun createChildren() {
        moduleName = ModuleName.MembersMenuModule
        super.createChildren()
        stem?.let { delegate?.onStemChanged(it) }
    }

    override fun refresh() {

    }

    override fun clear3() {

    }

}
