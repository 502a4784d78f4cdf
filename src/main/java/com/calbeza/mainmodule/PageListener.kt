/*
 * Page callbacks whose two methods have empty default bodies, so an implementer overrides only the
 * ones it needs.
 */
package com.calbeza.mainmodule

interface PageListener {
    fun loadPageData(pageData: String) {}
    fun dismiss() {}
}
