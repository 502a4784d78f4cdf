package com.calbeza.mainmodule

internal interface PageRefreshListener {
    fun onPageRefresh()
}
