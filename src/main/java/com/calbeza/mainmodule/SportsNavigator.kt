/*
 * Callback through which SiteSearchCard passes on sports destinations.
 */
package com.calbeza.mainmodule

interface SportsNavigator {
    fun navigateToSports(destination: String)
}
