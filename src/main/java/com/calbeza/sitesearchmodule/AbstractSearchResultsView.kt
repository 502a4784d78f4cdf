/*
 * Base for results views: a container that receives row selections, exposes an optional heading,
 * and releases its resources on request.
 */
package com.calbeza.sitesearchmodule

import android.content.Context
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.ValidatedLayout

abstract class AbstractSearchResultsView(context: Context) : LayoutContainer(context), ResultSelectionListener {
    abstract fun releaseResources()

    abstract var heading: ValidatedLayout?
}
