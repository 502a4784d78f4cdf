/*
 * Defines the operations every search page header offers: setting, reading and focusing its input,
 * collapsing and resetting. Each header is a ValidatedLayout that is also a SearchDelegate.
 */
package com.calbeza.sitesearchmodule

import android.content.Context
import com.calbeza.gen6.ui.ValidatedLayout

abstract class SearchHeaderBase(context: Context) : ValidatedLayout(context), SearchDelegate {

    // Common abstract methods for all search page header views
    abstract fun setInputBarText(searchTerm: String)

    abstract fun getSearchBarText(): String

    abstract fun focusInput()

    abstract fun collapseBar()

    abstract fun unfocusInput()

    abstract fun resetSearch()

}
