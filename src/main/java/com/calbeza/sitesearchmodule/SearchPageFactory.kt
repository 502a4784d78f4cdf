/*
 * Builds the search page header, results page, recent-searches view and empty-state bar for a
 * PageVariant. Each create function looks the variant up in its class map and calls that class's
 * primary constructor by reflection. It falls back to the legacy class when the variant is not
 * mapped or the class has no primary constructor. v8 and v8_5 share the legacy classes, and v9
 * maps to the newer ones.
 */
package com.calbeza.sitesearchmodule

import android.content.Context
import com.calbeza.gen6.data.SportsConfiguration
import com.calbeza.gen6.data.SportsConfiguration.Companion.PageVariant
import com.calbeza.sitesearchmodule.legacy.ExampleSearchesView
import com.calbeza.sitesearchmodule.legacy.LegacySearchBar
import com.calbeza.sitesearchmodule.legacy.SearchEmptyStatePanel
import com.calbeza.sitesearchmodule.legacy.RecentSearchesView as LegacyRecentSearchesView
import kotlin.reflect.KClass
import kotlin.reflect.full.primaryConstructor

object SearchPageFactory {

    private val styleV8 = SportsConfiguration.Companion.PageVariant.v8
    private val styleV85 = SportsConfiguration.Companion.PageVariant.v8_5
    private val styleV9 = SportsConfiguration.Companion.PageVariant.v9

    private val headerClasses: Map<PageVariant, KClass<out SearchHeaderBase>> = mapOf(
        styleV8 to LegacySearchBar::class,
        styleV85 to LegacySearchBar::class,
        styleV9 to SearchHeaderView::class
    )

    private val pageClasses: Map<PageVariant, KClass<out AbstractSearchResultsView>> = mapOf(
        styleV8 to ExampleSearchesView::class,
        styleV85 to ExampleSearchesView::class,
        styleV9 to ExamplesSearchView::class
    )

    private val delegateClasses: Map<PageVariant, KClass<*>> = mapOf(
        styleV8 to LegacyRecentSearchesView::class,
        styleV85 to LegacyRecentSearchesView::class,
        styleV9 to RecentSearchesView::class
    )

    private val barClasses: Map<PageVariant, KClass<out SearchHeaderBase2>> = mapOf(
        styleV8 to SearchEmptyStatePanel::class,
        styleV85 to SearchEmptyStatePanel::class,
        styleV9 to SearchHeaderView2::class
    )

    fun createPage(context: Context, delegate: SearchSubmitListener, pageStyle: PageVariant): AbstractSearchResultsView {
        // KFunction.call needs a primary constructor taking exactly (Context,
        // SearchSubmitListener) in that order; a mismatch throws rather than falling back.
        return pageClasses[pageStyle]?.let { cls ->
            cls.primaryConstructor?.call(context, delegate)
        } ?: ExampleSearchesView(context, delegate)
    }

    fun createHeader(context: Context, delegate: SearchHeaderDelegate, pageStyle: PageVariant): SearchHeaderBase {
        return headerClasses[pageStyle]?.let { cls ->
            cls.primaryConstructor?.call(context, delegate)
        } ?: LegacySearchBar(context, delegate)
    }

    /**
     * Returns Any because the map is typed KClass<*>, so callers must cast the result.
     */
    fun createDelegate(context: Context, delegate: RecentSearchesDelegate, pageStyle: PageVariant): Any {
        return delegateClasses[pageStyle]?.let { cls ->
            cls.primaryConstructor?.call(context, delegate)
        } ?: LegacyRecentSearchesView(context, delegate)
    }

    /**
     * Bar classes are built with the context alone, so they need a one-argument primary
     * constructor.
     */
    fun createBar(context: Context, pageStyle: PageVariant): SearchHeaderBase2 {
        return barClasses[pageStyle]?.let { cls ->
            cls.primaryConstructor?.call(context)
        } ?: SearchEmptyStatePanel(context)
    }
}
