/*
 * Connects an HTTPLoader to a PullDelegate. The subscriber registers itself as its own loader's
 * listener in init, then forwards each data or error callback to the delegate, tagged with its
 * fixed page topic.
 */
package com.calbeza.gen6.data

import com.calbeza.gen6.net.DataListener
import com.calbeza.gen6.net.HTTPLoader

class PullSubscriber(
    private val pageTopic: String,
    private val pullDelegate: PullDelegate,
) : HTTPLoader(), DataListener {

    init {
        listener = this
    }

    override fun onData(data: ByteArray) {
        pullDelegate.onPullData(pageTopic, data)
    }

    override fun onError(error: String) {
        pullDelegate.onPullError(pageTopic, error)
    }
}
