/*
 * Shows a results panel headed by a view bound to the examplesearches key and filled with example
 * searches taken from the site search config. createChildren sets up the heading, runs the parent
 * setup, then subscribes to the config endpoint; each delivery rebuilds searchResults from the
 * SITE_SEARCH_EXAMPLES stem and calls populateResults.
 */
package com.calbeza.sitesearchmodule.legacy

import android.content.Context
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.SubscribeFlags
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.util.ModuleName
import com.calbeza.sitesearchmodule.SearchSubmitListener

class ExampleSearchesView(context: Context, delegate: SearchSubmitListener) :
    SearchResultsPanel(context, delegate) {

    // Fetches the search config and fills the list with the example searches it contains.
    private fun loadExampleSearches() {
        val components = DataRegistry.dispatcher
        // The callback ignores its argument and reads the examples from the stem store instead; a
        // missing stem leaves the current list untouched.
        components.subscribe("#AX#", endpoint = "/searchapi/config") { _ ->
            DataRegistry.stemStore.getStem("SITE_SEARCH_EXAMPLES")?.let { root ->
                searchResults.clear()
                for (child in root.visibleChildren) {
                    child.data.getString(HashedValue.text)?.let { searchResults.add(it) }
                }
                populateResults()
            }
        }
    }

    override fun releaseResources() {
        DataRegistry.dispatcher.unsubscribe("#AX#", SubscribeFlags.NO_GRACE_PERIOD)
        loadExampleSearches()
    }

    override fun createChildren() {
        val heading = ContextualView(getContext())
        heading.textFormat = ExampleSearchesCompanion.textFormat
        heading.onChanged("examplesearches", ModuleName.SiteSearchModule)
        heading.paddingLeft = 10f
        heading.height = 45f
        this.heading = heading
        super.createChildren()
        loadExampleSearches()
    }

    companion object ExampleSearchesCompanion {
        private val textFormatProvider = lazy(ExampleTextFormatProvider)
        val textFormat: TextStyle get() = textFormatProvider.value
    }
}
