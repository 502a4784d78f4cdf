/*
 * Single callback telling a listener that a page refresh happened.
 */
package com.calbeza.mainmodule

interface PageRefreshListener {
    fun onPageRefresh()
}
