/*
 * Shows a row of two-label columns built from a comma-separated text on the attached stem, where
 * each entry is a hyphen-joined pair. Setting a stem, or an attribute update that carries text,
 * flags a pending update and requests a create pass. onCreateChildren then adds any missing
 * columns, makes all widths even and refills the labels. The row's own width grows with its number
 * of children.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.horizontalLayout
import com.calbeza.gen6.ui.verticalLayout

internal class SplitRowView(context: Context) : LayoutContainer(context), StemAware {

    companion object TextFormats {
        val regularFormat = TextStyle(Typeface.DEFAULT, 14f, ThemeColors.smoke, Gravity.Center)
        val boldFormat = TextStyle(Typeface.DEFAULT_BOLD, 14f, ThemeColors.ivory, Gravity.Center)
    }

    /**
     * Parallel lists: index i in leftTexts and in rightTexts holds the two labels of column i.
     */
    private val leftTexts =  arrayListOf<LabelView>()
    private val rightTexts =  arrayListOf<LabelView>()

    override fun createChildren() {
        layout = horizontalLayout(spacing = 4f)

        stem?.data?.getString(HashedValue.textKey())?.let {
            applyText(it, false)
        }

        // A label may also be present on the data
        stem?.data?.getString(HashedValue.labelKey())?.let {
            label = it
        }

        useRegularFormat()
    }

    /**
     * Detaching on refresh means later attribute updates no longer reach this view.
     */
    override fun onStemRefresh() {
        stem?.removeDelegate(this)
        stem = null
    }

    /**
     * Width scales with the number of columns, so three give 0.195. Assignments are ignored.
     */
    override var percentWidth: Float
        get() = 0.065f * childCount
        set(_) {}

    /**
     * Number of comma entries last applied, used as the divisor for each column's width fraction.
     */
    private var columnCount = 0

    private val columns = arrayListOf<ValidatedLayout>()

    /**
     * For "1-2,3-4" this makes two columns labelled 1/2 and 3/4. With allowResize false, a column
     * is appended for each well-formed pair. With true, only entries beyond the existing columns
     * are appended, and then every label is refilled.
     */
    private fun applyText(text: String, allowResize: Boolean) {
        val splits = text.split(",")

        if(allowResize) {
            // A resize must be performed
            if(splits.size > 1 && splits.size != columnCount) {
                columnCount = splits.size
                splits.drop(leftTexts.size).forEach { addColumn(it.split("-").toTypedArray()) }

                columns.forEach {
                    it.percentWidth = 1f/columnCount
                }

                val r = parent as? LayoutContainer
                r?.markLayoutPending()
            }


            // There is a mismatch in the number of labels we can populate with the incoming data
            if(splits.size != leftTexts.size || splits.size != rightTexts.size) return

            // Apply values to labels
            for(a in splits.indices) {
                val info = splits[a].split("-")

                // An entry without exactly one hyphen leaves that column's labels unchanged.
                if(info.size == 2) {
                    leftTexts[a].text = info[0]
                    rightTexts[a].text = info[1]
                }
            }
        } else {
            for(s in splits) {
                // Counts all entries, including malformed ones skipped below, so each added column
                // gets 1/entries of the width.
                columnCount = splits.size
                val info = s.split("-").toTypedArray()
                if(info.size == 2) {
                    addColumn(info)
                }
            }
        }
    }

    private var pendingUpdate = false

    /**
     * Only updates that carry a text value schedule work, and the labels are rebuilt later in
     * onCreateChildren.
     */
    override fun onAttributesSet(stem: Stem, updateData: AttributeSet) {
        if(updateData.getString(HashedValue.textKey()) != null){
            pendingUpdate = true
            markNeedsCreate()
        }
    }

    /**
     * The flag is consumed once, so create passes with no new data change nothing.
     */
    override fun onCreateChildren() {
        if(pendingUpdate) {
            pendingUpdate = false
            stem?.data?.getString(HashedValue.textKey())?.let {
                applyText(it,true)
            }
        }
    }

    override var stem: Stem? = null
        set(value) {
            // Removing the old delegate first keeps this view registered with at most one stem.
            // Assigning null only detaches.
            field?.removeDelegate(this)

            if(value != null) {
                value.addDelegate(this)
                pendingUpdate = true
                markNeedsCreate()

            }

            field = value

        }

    /**
     * Restyles only the existing labels. Columns added later start with the regular style.
     */
    fun useBoldFormat() {
        for(l in leftTexts) {
            l.textFormat = boldFormat
        }
        for(l in rightTexts) {
            l.textFormat = boldFormat
        }
    }

    fun useRegularFormat() {
        for(l in leftTexts) {
            l.textFormat = regularFormat
        }
        for(l in rightTexts) {
            l.textFormat = regularFormat
        }
    }

    private var label = ""


    /**
     * Builds one vertical container with the left label above the right one. Both data[0] and
     * data[1] are read.
     */
    private fun addColumn(data: Array<String>) {
        val container = LayoutContainer(context)
        container.percentWidth = 1f/columnCount
        container.layout = verticalLayout(1f, 8f)
        appendChild(container)
        columns.add(container)

        val leftText = LabelView(context).apply {
            height = 18f
            percentWidth = WidthFraction.Full.value
            text = data[0]
            textFormat = regularFormat
        }

        container.appendChild(leftText)
        leftTexts.add(leftText)

        val rightText = LabelView(context).apply {
            height = 18f
            percentWidth = WidthFraction.Full.value
            text = data[1]
            textFormat = regularFormat
        }

        container.appendChild(rightText)
        rightTexts.add(rightText)
    }
}
