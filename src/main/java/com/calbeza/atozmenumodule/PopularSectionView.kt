/*
 * A vertical, full-width section with a translated heading followed by classification items for
 * popular stems. addPopularStem inserts an item at a given position below the heading. If an item
 * for that stem already exists, it moves that item there instead. Each item reports changes back
 * to this view, which forwards them to its click listener.
 */
package com.calbeza.atozmenumodule

import android.content.Context
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.util.ModuleName

class PopularSectionView(context: Context) : LayoutContainer(context), ExpansionListener {
    var delegate:ClassificationClickListener?=null
    private val heading by lazy { ContextualView(context) }
    fun addPopularStem(stem: Stem,pos:Int)
    {

        notifyPather()

        // An item already shown for this stem is moved instead of added again
        for(v in children)
            if(v is ClassificationItem)
                // Items are matched by the stem's id value.
                if(v.classificationId==stem.data.getString(HashedValue.idKey))
                {
                    v.detach()

                    // The index is offset by one because the heading appended in createChildren
                    // sits at index 0.
                    insertChild(v,pos+1)
                    return
                }

        // The new item calls back into this section, which acts as its expansion listener.
        var item=ClassificationItem(context).apply {
            this.stem = stem
            delegate = this@PopularSectionView
            isPopular = true
            animateLabel(true)
        }

        insertChild(item,pos+1)

    }
    override fun createChildren() {
        layout = verticalLayout(spacing = 18f, bottom = 30f)
        percentWidth = WidthFraction.Full.value


        heading.textFormat = getHeadingTextStyle()

        heading.onChanged("topsports", ModuleName.AtoZMenuModule)
        appendChild(heading)
    }

    override fun onAttach(classification: ClassificationItem) {
    }

    override fun isFavouritingEnabled(): Boolean = false

    override fun onDetach(item: ClassificationItem) {
    }

    /**
     * When no delegate is set, the change is ignored.
     */
    override fun onChange(item: ClassificationItem) = delegate?.onClassificationClicked(item) ?: Unit

    override fun onLayoutRequested() {
        heading.height = 30f
        heading.percentWidth = WidthFraction.Full.value
        super.onLayoutRequested()


    }
}
