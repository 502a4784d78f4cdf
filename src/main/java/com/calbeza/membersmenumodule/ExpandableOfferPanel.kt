/*
 * Lays out a horizontal row holding a selectable item with an offer label nested inside it,
 * followed by a status text that starts hidden. While the children are built, the stem's topic
 * attribute is matched against each OfferStatus offer value. Only a Qualified match that also has
 * non-null text fills the status text and reveals it. showContent and hideContent toggle the
 * status text and the item's selected state together, redraw the item and call notifyPather.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.StemContainer
import com.calbeza.gen6.ui.horizontalLayout

internal class ExpandableOfferPanel(
    context: Context
) : StemContainer(context) {

    override var stem: Stem? = null

    var topicList = SelectableMenuItem(context)
    var infoPanel = IpOfferLabel(context)
    var statusText = MembersMenuTitle(context)

    override fun createChildren() {
        super.createChildren()
        markTransparent()
        layout = horizontalLayout(verticalMargin = 15f, fitWidth = true)
        appendChild(topicList)
        topicList.appendChild(infoPanel)
        statusText.visible = false
        val inPlayStates = OfferStatus.values()

        val currentStem = stem
        if (currentStem != null) {

            val status = inPlayStates.find {
                it.offerValue == currentStem.data.getString(HashedValue.topicKey)
            }

            status?.let {
                val text = currentStem.data.getString(HashedValue.textKey)
                if (text != null && status == OfferStatus.Qualified) {
                    statusText.text = text
                    showContent()
                }
            }
        }

        appendChild(statusText)
    }

    override fun onLayoutRequested() {
        super.onLayoutRequested()
        // Height tracks the nested offer label plus 15 units, so it changes whenever that label's
        // height does.
        height = infoPanel.height + 15
    }

    fun hideContent() {
        statusText.visible = false
        topicList.selected = false
        topicList.invalidateGraphics()
        notifyPather()
    }

    fun showContent(){
        statusText.visible = true
        topicList.selected = true
        topicList.invalidateGraphics()
        notifyPather()
    }
}
