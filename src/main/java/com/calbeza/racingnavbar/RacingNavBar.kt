/*
 * Abstract base for the Racing page nav bar, whose open hooks do nothing by default, so subclasses
 * override only the ones they need.
 */
package com.calbeza.racingnavbar

import android.content.Context
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.StemAware

/**
 * A nav bar as used by the Racing page
 */
abstract class RacingNavBar(context: Context) : LayoutContainer(context), StemAware {

    /**
     * Starts null and is never called in this class.
     */
    open var delegate: RacingNavBarDelegate? = null

    open fun setPageDescription(pd: String, updatePill: Boolean) {

    }

    open fun setScrollOffset(offset: Float) {

    }

    open fun onShow() {

    }

    open fun onHide() {

    }
}
