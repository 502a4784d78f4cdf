/*
 * A single shared instance tracks the current page string, the previous page string and a parsed
 * page id, and tells registered NavigationListeners about navigation and section changes. The
 * companion helpers forward to that instance, which is created on first access. navigateTo parses
 * only strings that start with '#'. It then logs and notifies listeners, either before it returns
 * or through DataRegistry.validator.invokeLater. setContent notifies listeners only when the
 * section actually changes.
 */
package com.calbeza.gen6.navigation

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.delegate.DelegateList
import com.calbeza.gen6.delegate.Delegates
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup

class Navigator private constructor() : Delegates<NavigationListener> {

    private val delegateList = DelegateList<NavigationListener>()

    override val delegates: ArrayList<NavigationListener> get() = delegateList.delegates

    override fun addDelegate(delegate: NavigationListener) {
        delegateList.addDelegate(delegate)
    }

    override fun removeDelegate(delegate: NavigationListener) {
        delegateList.removeDelegate(delegate)
    }

    /**
     * Set only by navigateTo for strings starting with '#'. It holds a fixed negative code, the
     * trimmed third '#'-separated part, or the text after "#I^".
     */
    var pageId: String? = null
        private set

    var currentPage: String? = null
        private set

    var previousPage: String? = null
        private set

    val currentContent get() = content

    private var content: NavigationContent = NavigationContent.HOME

    fun navigateTo(pageData: String, flags: Int? = null) {
        when {
            // pageData must be non-empty, because first() throws on an empty string.
            pageData.first() == '#' -> {
                // The pages are updated before parsing. On invalid data the method returns early,
                // so the page fields have changed but pageId keeps its old value and no listener
                // is notified.
                previousPage = currentPage
                currentPage = pageData
                if (pageData.indexOf("#I^") > -1) {
                    // The page id sits between "#I^" and the next "#"
                    val slice = pageData.substringAfter("#I^", pageData)
                    val index = slice.indexOf("#")
                    if (index > -1) {
                        pageId = slice.substring(0 until index)
                    }
                } else {
                    // Example: "#HO#" splits into ["", "HO", ""], so pageId becomes "-1". "#SP# 42
                    // #" splits into ["", "SP", " 42 ", ""], so pageId becomes "42". "#SP" gives
                    // only two parts and is rejected below.
                    val parts = pageData.split("#")
                    if (parts.size < 2) {
                        ErrorReporter.trace("navigateTo() called with invalid page data", pageData)
                        return
                    }
                    pageId =
                        when (parts[1]) {
                            "HO" -> "-1"
                            "IP" -> "-2"
                            "AO" -> "-3"
                            "AB" -> "-4"
                            else -> {
                                if (parts.size < 3) {
                                    ErrorReporter.trace(
                                        "navigateTo() called with invalid page data",
                                        pageData
                                    )
                                    return
                                }
                                parts[2].trim()
                            }
                        }
                }
            }
        }
        // Strings not starting with '#' also reach this point, with no page field changed.
        InfoReporter.log(LogGroup.NAVIGATION_ENTRY, "Navigating to $pageData")

        // Strings starting with '#' or containing '|' notify listeners before navigateTo returns.
        // All other strings pass the notification to DataRegistry.validator.invokeLater.
        if (pageData.first() == '#' || pageData.contains("|")) {
            // This loop iterates the live ArrayList, so a listener that adds or removes listeners
            // inside its callback causes ConcurrentModificationException.
            for (listener in delegates) {
                listener.onNavigated(pageData, flags)
            }
            return
        }
        DataRegistry.validator.invokeLater {
            for (listener in delegates) {
                listener.onNavigated(pageData, flags)
            }
        }
    }

    fun setContent(value: NavigationContent) {
        // Setting the same section again returns without notifying anyone.
        if (content == value) {
            return
        }
        content = value
        for (delegate in delegates) {
            delegate?.onContentChanged(value)
        }
    }

    fun updateContent(content: NavigationContent) {
        setContent(content)
    }

    companion object {
        /**
         * Kotlin lazy is synchronized by default, so only one Navigator is ever created.
         */
        val instance by lazy { Navigator() }

        fun addListener(delegate: NavigationListener) {
            instance.addDelegate(delegate)
        }

        fun removeListener(delegate: NavigationListener) {
            instance.removeDelegate(delegate)
        }

        fun navigateTo(pageData: String, flags: Int? = null) {
            instance.navigateTo(pageData, flags)
        }

        fun updateContent(
            content: NavigationContent
        ) {
            instance.updateContent(content)
        }
    }
}
