/*
 * Builds a new SiteSearchCard for the given MainScreen on each call, using the Context supplied at
 * construction.
 */
package com.calbeza.mainmodule

import android.content.Context

internal class MainPageViewFactory(private val context: Context, private val mainScreen: MainScreen) : () -> SiteSearchCard {
    override fun invoke(): SiteSearchCard {
        return SiteSearchCard(context, mainScreen)
    }
}
