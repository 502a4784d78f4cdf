/*
 * Panel that fades in two rows of account grid content, both taken from the first visible child of
 * its stem. The first row uses that child's first visible child and the second row its last, so
 * data with a single child fills both rows with the same stem. Once the fade ends, each row is
 * told through notifyPather.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.QuartEasings
import com.calbeza.gen6.ui.StemContainer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.flowLayout
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.ui.verticalLayout
import app.theme.ThemeColors

internal class OddsPanel(context: Context) : StemContainer(context) {

    companion object {
        /**
         * Line spacing is the ratio 17/11, about 1.55 times the 11 font size.
         */
        val headerStyle: TextStyle by lazy { TextStyle(
                typeface = Typeface.DEFAULT_BOLD,
                fontSize = 11f,
                color = ThemeColors.dusk,
                alignment = Gravity.Center,
                lineSpacing = 17f / 11f
        ) }

        val titleStyle: TextStyle by lazy { TextStyle(
                typeface = Typeface.DEFAULT_BOLD,
                fontSize = 14f,
                color = ThemeColors.umber,
                alignment = Gravity.Left
        ) }

        val captionStyle: TextStyle by lazy { TextStyle(
                typeface = Typeface.DEFAULT_BOLD,
                fontSize = 10f,
                color = ThemeColors.iron,
                alignment = Gravity.Center
        ) }
    }

    private val firstRow = AccountGridItemFactory(context).apply {
        contentDescription = "acd"
        layout = flowLayout()
        percentWidth = WidthFraction.Full.value
    }


    private val secondRow = AccountGridView(context).apply {
        layout = verticalLayout(top = 10f)
        percentWidth = WidthFraction.Full.value
    }

    override var stem: Stem? = null

    override fun createChildren() {
        // Alpha is zeroed before the stem check, so a panel with no stem stays invisible and
        // empty.
        alpha = 0f
        layout = verticalLayout(top = 20f, spacing = 10f)

        val stem = stem ?: return

        val firstStem: Stem? = stem.visibleChildren.firstOrNull()
        val firstRowData = firstStem?.visibleChildren?.firstOrNull()
        firstRow.stem = firstRowData
        appendChild(firstRow)

        val secondStem = stem.visibleChildren.firstOrNull()
        val secondRowData: Stem? = secondStem?.visibleChildren?.lastOrNull()
        secondRow.stem = secondRowData
        appendChild(secondRow)

        // Fades alpha from 0 to 1 over 0.2 with a quart ease; the rows are notified only after the
        // fade completes.
        tween({ alpha = it }, { 0f }, { 1f }, 0.2f, QuartEasings.quartInOut).onComplete {
            firstRow.notifyPather()
            secondRow.notifyPather()
        }
    }
}
