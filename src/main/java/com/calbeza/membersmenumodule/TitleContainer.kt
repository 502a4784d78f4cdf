package com.calbeza.membersmenumodule

import com.calbeza.gen6.ui.StemAware

/**
 * Refreshing a title container re-applies its title layout.
 */
interface TitleContainer: Refreshable3, TitledView, StemAware {

    var titleContainerWidth: Float

    override fun refresh() {
        applyTitleLayout()
    }

    fun applyTitleLayout()

    /**
     * Builds the title row; views whose title comes from AbstractOfferView leave this empty.
     */
    fun createTitle() {}

}
