/*
 * Shows a titled list of example searches taken from a site search configuration stem. A
 * subscription under the key "#AX#" to the config endpoint fills searchResults from the stem's
 * visible children and rebuilds the list. releaseResources drops that subscription without a grace
 * period and then subscribes again.
 */
package com.calbeza.sitesearchmodule

import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.SubscribeFlags
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.util.ModuleName
import app.theme.ThemeColors
import java.util.Locale

class ExamplesSearchView(context: Context, delegate: SearchSubmitListener) : SearchResultsPanel(context, delegate) {
    override fun createChildren() {
        val title = ContextualView(context)
        title.textFormat = titleStyle
        title.onChangedWithTransform("examplesearches", ModuleName.SiteSearchModule) { it.uppercase(Locale.ROOT) }
        title.paddingLeft = 12f
        title.paddingTop = 10f
        heading = title

        super.createChildren()

        loadExamples()
    }

    override fun releaseResources() {
        DataRegistry.dispatcher.unsubscribe("#AX#", SubscribeFlags.NO_GRACE_PERIOD)
        loadExamples()
    }

    override fun onLayoutRequested() {
        super.onLayoutRequested()
        // This runs after the base layout, so the heading height of 44 overrides any height set
        // there.
        heading?.height = 44f
    }

    private fun loadExamples() {
        DataRegistry.dispatcher.subscribe("#AX#", endpoint = "/searchapi/config") {
            DataRegistry.stemStore.getStem("SITE_SEARCH_EXAMPLES")?.let { search ->
                searchResults.clear()
                for (result in search.visibleChildren) {
                    val markup = result.data
                    // A child whose data yields no string value is skipped instead of being added
                    // as an empty entry.
                    val example = HashedValue.stringValue(markup) ?: continue
                    searchResults.add(example)
                }
                rebuildResults()
            }
        }
    }

    companion object {
        val titleStyle: TextStyle by lazy {
            TextStyle(
                    Typeface.DEFAULT_BOLD,
                    11f,
                    ThemeColors.lilac,
                    Gravity.Left
            )
        }
    }
}
