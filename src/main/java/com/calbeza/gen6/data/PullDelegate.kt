/*
 * Callback contract that receives either fetched bytes or an error message for a page topic.
 */
package com.calbeza.gen6.data

interface PullDelegate {
    fun onPullData(pageTopic: String, data: ByteArray)
    fun onPullError(pageTopic: String, error: String)
}
