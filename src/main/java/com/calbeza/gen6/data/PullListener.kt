/*
 * Receives success or failure notice for a requested page topic.
 */
package com.calbeza.gen6.data

interface PullListener {
    fun onPageReady(pageTopic: String)
    fun onPageError(pageTopic: String)
}
