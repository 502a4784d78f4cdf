/*
 * Reference-counts topic subscriptions and routes them: topics starting with '#' are page topics
 * fetched through the PullDataProcessor, and all others are push topics subscribed on the
 * StreamDataProcessor. Callers pass a one-shot handler. It waits in topicListeners until setTitle,
 * onPageError or onPageReady drains it, or runs deferred at once when the stem store already holds
 * a Stem for the topic. Push subscribes and non-urgent unsubscribes are joined into
 * comma-separated batches and sent in one deferred flush. When the last subscriber leaves,
 * teardown is delayed on a main-looper Handler, and a new subscribe in that window cancels it.
 */
package com.calbeza.gen6.data

import android.os.Handler
import android.os.Looper
import com.calbeza.gen6.delegate.DelegateList
import com.calbeza.gen6.delegate.Delegates
import com.calbeza.gen6.net.CloseReason
import com.calbeza.gen6.net.TransportMessage
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.gen6.reporting.log

open class PageTopicManager(
    private val streamDataProcessor: StreamDataProcessor,
    private val pullDataProcessor: PullDataProcessor
) : Delegates<DataDelegate>, PullListener, DataListener {

    companion object {
        /**
         * Delay before a fully released topic is torn down; a subscribe that arrives sooner
         * cancels the pending teardown.
         */
        private const val GRACE_PERIOD_MILLIS = 15_000L

        /**
         * Final teardown of a push topic, run at once or when the grace timer fires: with
         * DONT_BATCH the unsubscribe is sent immediately, otherwise it is queued; listeners and
         * Stem are dropped and any timer Handler is cancelled and forgotten.
         */
        private fun unsubscribeStreamTopic(flags: SubscribeFlags, manager: PageTopicManager, topic: String, stem: Stem?) {
            if (flags.hasFlag(SubscribeFlags.DONT_BATCH)) {
                manager.streamDataProcessor.unsubscribe(topic)
            } else {
                manager.queuePageTopic(topic)
            }
            manager.removeTopicState(topic, stem)
            manager.handlerMap[topic]?.let { handler ->
                handler.removeCallbacksAndMessages(null)
                manager.handlerMap.remove(topic)
            }
        }

        /**
         * Page-topic counterpart of the above: it cancels the outstanding pull request instead of
         * sending a server unsubscribe.
         */
        private fun unsubscribePullTopic(manager: PageTopicManager, topic: String, stem: Stem?) {
            manager.pullDataProcessor.cancelRequest(topic)
            manager.removeTopicState(topic, stem)
            manager.handlerMap[topic]?.let { handler ->
                handler.removeCallbacksAndMessages(null)
                manager.handlerMap.remove(topic)
            }
        }

    }

    /**
     * Comma-separated push topics to subscribe at the next flush.
     */
    private var batchedTopics: String = ""
    /**
     * Comma-separated push topics to unsubscribe at the next flush, filled by queuePageTopic
     * during stream teardown.
     */
    private var batchedPageTopics: String = ""

    // The first topic queued into an empty batch schedules the flush of the whole batch.
    private fun queueTopic(topic: String) {
        // A comma goes only between entries, so queuing "a" then "b" gives "a,b" with a single
        // flush scheduled.
        if (batchedTopics.isEmpty() && batchedPageTopics.isEmpty())
            DataRegistry.validator.invokeLater { flushPendingTopics() }
        else if (batchedTopics.isNotEmpty()) batchedTopics += ","

        batchedTopics += topic
    }

    /**
     * Same batching as queueTopic, but for the unsubscribe batch; both batches share one scheduled
     * flush.
     */
    private fun queuePageTopic(topic: String) {
        if (batchedTopics.isEmpty() && batchedPageTopics.isEmpty())
            DataRegistry.validator.invokeLater { flushPendingTopics() }
        else if (batchedPageTopics.isNotEmpty()) batchedPageTopics += ","

        batchedPageTopics += topic
    }

    private fun flushPendingTopics() {
        // With both batches filled, one swapSubscriptions call carries them; otherwise each
        // non-empty batch is sent alone. The reset afterwards makes the next queued topic schedule
        // a new flush.
        if (batchedTopics.isNotEmpty() && batchedPageTopics.isNotEmpty())
            streamDataProcessor.swapSubscriptions(batchedTopics, batchedPageTopics)
        else {
            if (batchedTopics.isNotEmpty()) streamDataProcessor.subscribe(batchedTopics)
            if (batchedPageTopics.isNotEmpty()) streamDataProcessor.unsubscribe(batchedPageTopics)
        }

        batchedTopics = ""
        batchedPageTopics = ""
    }

    /**
     * Subscriber count per topic; teardown starts only when it falls below one.
     */
    private val subscriptionCounts: MutableMap<String, Int> by lazy { mutableMapOf() }
    /**
     * One-shot handlers per topic. A key being present means a request is already outstanding, so
     * subscribe does not send a duplicate.
     */
    val topicListeners: MutableMap<String, ArrayList<(String) -> Unit>> by lazy { mutableMapOf() }
    /**
     * Pending grace-period teardowns, one Handler per topic; while one exists, unsubscribe starts
     * no second timer.
     */
    private val handlerMap: MutableMap<String, Handler> by lazy { mutableMapOf() }

    var pageSource: RuleRegistry? = null

    fun subscribe(
        topic: String,
        flags: SubscribeFlags? = SubscribeFlags.NONE,
        endpoint: String? = null,
        handler: (String) -> Unit
    ) {
        // Counted before any early return, so every subscribe needs a matching unsubscribe.
        subscriptionCounts[topic] = (subscriptionCounts[topic] ?: 0) + 1

        val stem = DataRegistry.stemStore.getStem(topic)

        // A pending teardown is cancelled. If no Stem survives, stale listeners are dropped so a
        // fresh request goes out below.
        handlerMap[topic]?.run {
            removeCallbacksAndMessages(null)
            if (stem == null && topicListeners[topic] != null) {
                topicListeners.remove(topic)
            }
            handlerMap.remove(topic)
        }

        // Data is already held, so the handler runs deferred through invokeLater; no listener is
        // stored and no request is sent.
        stem?.run {
            DataRegistry.validator.invokeLater {
                handler(topic)
            }
            return
        }

        // add yields non-null only when a list already exists, meaning a request is in flight, so
        // the handler just joins it; otherwise a new list is created and the request is sent.
        if (topicListeners[topic]?.add(handler) == null) {
            topicListeners[topic] = arrayListOf(handler)
        } else {
            return
        }

        val flagsInternal = flags ?: SubscribeFlags.NONE

        // The topic must be non-empty, since first() throws on an empty string.
        if (topic.first() == '#') {
            // The listener stays registered, but no request is made.
            if (flagsInternal.hasFlag(SubscribeFlags.SUPPRESS_SERVER_MESSAGE))
                return

            // The explicit endpoint wins, then pageSource's lookup; the result may still be null.
            val endpoint = endpoint ?: pageSource?.findEndpoint(topic)

            pullDataProcessor.requestPage(
                pageTopic = topic,
                params = null,
                url = endpoint,
                optFlags = flagsInternal
            )

        } else {
            if (flagsInternal.hasFlag(SubscribeFlags.SUPPRESS_SERVER_MESSAGE)) {
                return
            }

            if (flagsInternal.hasFlag(SubscribeFlags.DONT_BATCH)) {
                streamDataProcessor.subscribe(topic)
            } else {
                queueTopic(topic)
            }

            return
        }
    }

    fun unsubscribe(topic: String, flags: SubscribeFlags = SubscribeFlags.NONE) {
        // A topic that was never counted lands on 0, not -1. For example, count 2 becomes 1 and
        // returns early, while count 1 becomes 0 and proceeds.
        subscriptionCounts[topic] = subscriptionCounts[topic]?.let { it - 1 } ?: 0

        if ((subscriptionCounts[topic] ?: 0) >= 1) {
            return
        }

        val stem = DataRegistry.stemStore.getStem(topic)
        // The Stem is shed as soon as the last subscriber leaves, before any grace period.
        stem?.shed()

        when (topic.firstOrNull()) {
            '#' -> {
                // A pending timer is left to run unless NO_GRACE_PERIOD forces immediate teardown,
                // which also cancels it. Page topics get the delay only when a Stem exists.
                if (handlerMap[topic] == null || flags.hasFlag(SubscribeFlags.NO_GRACE_PERIOD)) {
                    if (!flags.hasFlag(SubscribeFlags.NO_GRACE_PERIOD) && stem != null) {
                        val handler = Handler(Looper.getMainLooper())
                        handler.postDelayed(
                            { unsubscribePullTopic(this, topic, stem) },
                            GRACE_PERIOD_MILLIS
                        )
                        handlerMap[topic] = handler
                    } else {
                        unsubscribePullTopic(this, topic, stem)
                    }
                }
            }
            else -> {
                // For push topics this flag skips teardown entirely, so listeners and the server
                // subscription remain.
                if (flags.hasFlag(SubscribeFlags.SUPPRESS_SERVER_MESSAGE))
                    return

                // Same timer rule as for page topics, but the delay applies with or without a
                // Stem; the captured flags still decide batching when the timer fires.
                if (handlerMap[topic] == null || flags.hasFlag(SubscribeFlags.NO_GRACE_PERIOD)) {
                    if (!flags.hasFlag(SubscribeFlags.NO_GRACE_PERIOD)) {
                        val handler = Handler(Looper.getMainLooper())
                        handler.postDelayed(
                            { unsubscribeStreamTopic(flags, this, topic, stem) },
                            GRACE_PERIOD_MILLIS
                        )
                        handlerMap[topic] = handler
                    } else {
                        unsubscribeStreamTopic(flags, this, topic, stem)
                    }
                }
            }
        }

    }

    private fun removeTopicState(topic: String, stem: Stem?) {
        topicListeners.remove(topic)
        stem?.delete()
    }

    /**
     * Defaults to NO_GRACE_PERIOD, so released topics are torn down immediately.
     */
    fun unsubscribeAll(
        except: Array<String> = emptyArray(),
        flags: SubscribeFlags? = SubscribeFlags.NO_GRACE_PERIOD
    ) {
        // Queued but unflushed topics are discarded, so none of them reach the server.
        batchedTopics = ""
        batchedPageTopics = ""

        subscriptionCounts.forEach {
            if (!except.contains(it.key)) {
                // Forcing the count to 1 makes the following unsubscribe drop it to 0 and tear the
                // topic down however many subscribers it had.
                subscriptionCounts[it.key] = 1
                unsubscribe(it.key, flags ?: SubscribeFlags.NONE)
            }
        }

        // Excepted topics lose their listeners and counts here too. Pending teardowns stay in
        // handlerMap, so a subscribe within the grace period can still cancel them.
        topicListeners.clear()
        subscriptionCounts.clear()
    }

    final override fun setTitle(pageTopic: String) {
        // Each listener is removed before it is invoked, so it fires once; listeners added during
        // the loop also run.
        val listeners = topicListeners[pageTopic]

        listeners?.let {
            while (it.size > 0) {
                it.removeFirst().invoke(pageTopic)
            }
        }

        // Unlike onPageReady and onPageError, this drops the emptied entry when no Stem exists, so
        // the next subscribe sends a fresh request.
        if (DataRegistry.stemStore.getStem(pageTopic) == null) {
            log("no Stem returned for subscription  -> $pageTopic")
            topicListeners.remove(pageTopic)
        }
    }

    final override fun onPageError(pageTopic: String) {
        topicListeners[pageTopic]?.let {
            while (it.size > 0) {
                it.removeFirst().invoke(pageTopic)
            }
        }
    }

    final override fun onPageReady(pageTopic: String) {
        topicListeners[pageTopic]?.let {
            while (it.size > 0) {
                it.removeFirst().invoke(pageTopic)
            }
        }
    }

    final override fun setResponse(message: TransportMessage) {
        // Push messages go to every delegate through onPushMessage; onRawMessage is not called
        // here.
        delegates.forEach {
            it.onPushMessage(message)
        }
    }

    final override fun setAttributes(info: AttributeSet) {
        delegates.forEach {
            it.onInfo(info)
        }
    }

    fun disconnect() {
        streamDataProcessor.close(CloseReason.SEND_CLOSE)
        InfoReporter.log(LogGroup.CONNECTION_ENTRY, "Disconnected from ${streamDataProcessor.toString()}")
    }

    open fun reconnect() {
        streamDataProcessor.connect()
    }

    private fun register() {
        streamDataProcessor.listener = this
        pullDataProcessor.pullListener = this
    }

    override fun onReconnected() {

    }

    fun sendMessage(topic: String, message: String) {
        streamDataProcessor.send(topic, message)
    }

    private val delegateList = DelegateList<DataDelegate>()

    init {
        // Runs during construction, so both processors report to this manager before any
        // subscribe.
        register()
        // Lets the stream processor ask for the current push topics whenever it needs them.
        streamDataProcessor.topicsProvider = { getSubscribedPushTopics() }
    }

    final override val delegates: ArrayList<DataDelegate> get() = delegateList.delegates

    final override fun addDelegate(delegate: DataDelegate) {
        delegateList.addDelegate(delegate)
    }

    final override fun removeDelegate(delegate: DataDelegate) {
        delegateList.removeDelegate(delegate)
    }

    internal open fun getSubscribedPushTopics(): ArrayList<String> {
        val topics = topicListeners

        val pushTopics = arrayListOf<String>()

        // Keys are copied before iterating. Only topics with a topicListeners entry count, so a
        // topic served straight from a Stem is absent.
        for (topic in topics.keys.toTypedArray()) {
            if (topic.first() != '#') {
                pushTopics.add(topic)
            }
        }

        return pushTopics
    }

    /**
     * Only the keys are used: push topics are re-queued for subscription, page topics are skipped,
     * and no handlers or counts are stored.
     */
    fun resubscribe(topics: Map<String, ArrayList<(String) -> Unit>>) {
        topics.forEach { entry ->

            when (entry.key.first()) {
                '#' -> {

                }
                else -> {
                    queueTopic(entry.key)
                }
            }
        }
    }

    fun getTopicKeys() = topicListeners.keys.joinToString("\n")


}
