/*
 * Keeps one streaming push connection alive and routes its traffic. Subscribe, unsubscribe, swap
 * and send requests run on a one-thread coroutine dispatcher, so the queues, timers and flags
 * below are changed from that worker. While no connection is live, subscriptions and sends are
 * queued, and processQueues flushes them once onConnected sees a live connection. Failure and
 * disconnect also go through onConnected, which schedules a randomized retry that calls connect.
 * Per-topic subscription timers and an idle heartbeat timer rebuild the connection when they
 * expire, and parsed messages reach the listener on Dispatchers.Main.
 */
package com.calbeza.gen6.data

import com.calbeza.gen6.net.CloseReason
import com.calbeza.gen6.net.ConnectionDelegate
import com.calbeza.gen6.net.ConnectionDetails
import com.calbeza.gen6.net.ConnectionManager
import com.calbeza.gen6.net.HttpConnection2
import com.calbeza.gen6.net.MessageType
import com.calbeza.gen6.net.TcpSocketTransport
import com.calbeza.gen6.net.TransportMessage
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.gen6.reporting.ErrorReporter
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * connect builds each ConnectionManager with this instance as its delegate, so the manager's
 * callbacks land in onConnected, onConnectionFailed, onDisconnected and onMessage.
 */
open class StreamDataProcessor : ConnectionDelegate {

    var listener: DataListener? = null
    /**
     * connect calls this on the main thread and appends each returned topic that is missing from
     * every ConnectionDetails topic list.
     */
    var topicsProvider: (() -> ArrayList<String>)? = null

    /**
     * Holds whole subscribe arguments, each possibly a comma-joined list, until a connection is
     * live; processQueues sends them all in one call.
     */
    private val pendingSubscriptions: ArrayList<String> by lazy { ArrayList() }
    private val sendQueue: ArrayList<SendQueue> by lazy { ArrayList() }
    /**
     * False until the first live onConnected; every later live onConnected counts as a reconnect
     * and notifies the listener.
     */
    private var clientConnected: Boolean = false
    /**
     * Keyed by the topic string given to addSubscriptionTimeout; invalidateSubscriptionTimer
     * removes entries when a topic's initial load or EMPTY reply arrives.
     */
    val timers: MutableMap<String, Timer> by lazy { LinkedHashMap() }
    open val parser: TopicMessageParser by lazy { TopicMessageParser("StreamDataProcessor") }

    private var heartbeatTimer: Timer? = null
    private var reconnectTimer: Timer? = null
    /**
     * Makes connect return early while an attempt is running; onConnected, closeConnection and
     * reconnectHandler clear it.
     */
    private var connectInProgress: Boolean = false
    open val connectionDetails: ArrayList<ConnectionDetails>
        get() = DataRegistry.config.connectionDetails
    /**
     * connect looks transports up by ConnectionDetails.transportMethod; only key 4 is registered,
     * and any other key gets a new TcpSocketTransport.
     */
    val handlers: MutableMap<Int, HttpConnection2> by lazy {
        LinkedHashMap<Int, HttpConnection2>().apply { put(4, TcpSocketTransport()) }
    }

    /**
     * Set by closeConnection and cleared by connect; subscribe only cuts a pending retry short
     * while this is false.
     */
    var closing: Boolean = false
    var connection: ConnectionManager? = null
    private var clientId: String = ""
    /**
     * One thread, so launched blocks run one at a time in launch order, except where a block
     * suspends, as connect does in withContext.
     */
    private val dispatcher by lazy {
        Executors.newFixedThreadPool(1).asCoroutineDispatcher()
    }

    /**
     * Example: pending entries "a,b" and "c" become one subscribe("a,b,c"). If subscribe throws,
     * clear is skipped, so the entries stay for the next live onConnected.
     */
    private fun processQueues() {
        if (pendingSubscriptions.size > 0) {
            try {
                val subs = pendingSubscriptions.joinToString(",")
                connection?.subscribe(subs)
                pendingSubscriptions.clear()
            } catch (e: Exception) {
                ErrorReporter.trace(
                    "Error processing the subscription queue",
                    "Topics -> ${pendingSubscriptions.joinToString(",")}, Error -> ${e.message}"
                )
            }
        }
        // Taking from index 0 keeps send order; send relaunches, so an entry is queued again if
        // the connection is down by then.
        while (sendQueue.size > 0) {
            val entry = sendQueue.removeAt(0)
            send(entry.topic, entry.message)
        }
    }

    /**
     * Cancelling the earlier timer for the same topic restarts the 10-second window on
     * resubscribe; the callback runs back on the dispatcher rather than on the Timer thread.
     */
    private inline fun addSubscriptionTimeout(topic: String, crossinline cb: (Timer) -> Unit) {
        CoroutineScope(dispatcher).launch {
            timers[topic]?.cancel()
            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    CoroutineScope(dispatcher).launch { cb(timer) }
                }
            }, 10000) // 10 second timeout

            // The timer is stored under the full topic, the same key the cancel above looks up.
            timers[topic] = timer
        }
    }

    /**
     * Runs when no message has arrived for Limits.timeoutMillis; it rebuilds the connection only
     * if one was ever created.
     */
    private fun idleTimeoutHandler() {
        InfoReporter.log(LogGroup.CONNECTION_ENTRY, "idleTimeoutHandler -> ${this}")
        CoroutineScope(dispatcher).launch {
            if(connection != null) {
                close(CloseReason.NONE)
                connect()
            }
        }
    }

    /**
     * An exact key match is tried first. Example: for topic "A" with keys "A/1" and "A/2", both
     * timers are cancelled; removal goes through the iterator so the map can change during the
     * scan.
     */
    private fun invalidateSubscriptionTimer(topic: String) {
        CoroutineScope(dispatcher).launch {
            val timer = timers[topic]
            if (timer == null) {
                val iterator = timers.entries.iterator()
                while (iterator.hasNext()) {
                    val entry = iterator.next()
                    val timerKey = entry.key.substringBeforeLast("/")
                    // Matches keys whose part before the last "/" equals the topic.
                    if (timerKey == topic) {
                        entry.value.cancel()
                        iterator.remove()
                    }
                }
            } else {
                timer.cancel()
                timers.remove(topic)
            }
        }
    }

    private fun reconnectHandler() {
        InfoReporter.log(LogGroup.CONNECTION_ENTRY, "reconnectHandler")
        // Clearing the reference first lets onConnected schedule a new retry if this attempt
        // fails, since it only schedules when reconnectTimer is null.
        reconnectTimer = null
        CoroutineScope(dispatcher).launch {
            // Reset so connect is not skipped by a stale in-progress flag from the failed attempt.
            connectInProgress = false
            connect()
        }
    }

    /**
     * closeConnection launches its own block first, so on the single thread the close runs before
     * onConnected's block checks the connection.
     */
    private fun subscriptionTimeoutHandler() {
        CoroutineScope(dispatcher).launch {
            connection?.let {
                closeConnection(it, CloseReason.NONE)
                onConnected()
            }
        }
    }

    /**
     * Marks the processor as closing so subscribe will not start a reconnect; an exception from
     * close is dropped so the flags stay set.
     */
    private fun closeConnection(connection: ConnectionManager?, flags: CloseReason) {
        CoroutineScope(dispatcher).launch {
            connectInProgress = false
            closing = true
            try {
                connection?.close(flags)
            } catch (e: Exception) {}
        }
    }

    /**
     * A missing or unconnected connection queues the message; processQueues publishes it after the
     * next live onConnected.
     */
    fun send(topic: String, message: String) {
        CoroutineScope(dispatcher).launch {
            val connection = connection
            if (connection == null) {
                sendQueue.add(SendQueue(topic, message))
                return@launch
            }

            if (connection.isConnected())
                connection.publish(topic, message)
            else
                sendQueue.add(SendQueue(topic, message))
        }
    }

    fun subscribe(topic: String) {
        CoroutineScope(dispatcher).launch {
            // A waiting retry is cancelled and replaced by an immediate connect, unless a close is
            // under way.
            reconnectTimer?.let {
                if (!closing) {
                    it.cancel()
                    reconnectTimer = null
                    connect()
                }
            }

            val connection = connection
            if (connection != null && connection.isConnected()) {
                // Example: a 12000-character list "a,b,…" subscribes "a" and recurses on the rest
                // until each part is at most 9900 characters; each recursive call launches its own
                // block.
                if (topic.length > 9900) {
                    // split long topic lists at the first comma and subscribe to each part
                    val commaIndex = topic.indexOf(",")
                    if (commaIndex == -1) {
                        ErrorReporter.trace("Unable to break apart large subscription")
                        return@launch
                    }

                    // A leading comma gives index 0, so the empty head is skipped.
                    if (commaIndex > 0) {
                        subscribe(topic.substring(0, commaIndex))
                    }

                    if (commaIndex + 1 < topic.length) {
                        subscribe(topic.substring(commaIndex + 1, topic.length))
                    }
                    return@launch
                }

                // The whole comma list goes in one call, but each topic gets its own timer so its
                // own initial load can cancel it.
                this@StreamDataProcessor.connection?.subscribe(topic)

                val topics = topic.split(",")

                for (s: String in topics) {
                    addSubscriptionTimeout(s) {
                        InfoReporter.log(LogGroup.CONNECTION_ENTRY, "subscriptionTimeoutHandler -> $s")
                        subscriptionTimeoutHandler()
                    }
                }
            } else {
                pendingSubscriptions.add(topic)
            }
        }
    }

    /**
     * Only the subscribe side gets timers; when the connection is not ready, only the subscribe
     * list is queued and the unsubscribe list is not kept.
     */
    fun swapSubscriptions(subscribe: String, unsubscribe: String) {
        CoroutineScope(dispatcher).launch {
            val connectionReady = connection != null && connection?.isConnected() ?: false

            if (connectionReady) {
                connection?.switchTopic(subscribe, unsubscribe)

                val topics = subscribe.split(",")

                for (s in topics) {
                    addSubscriptionTimeout(s) {
                        InfoReporter.log(
                            LogGroup.CONNECTION_ENTRY,
                            "subscriptionTimeoutHandler -> $subscribe | $unsubscribe"
                        )
                        subscriptionTimeoutHandler()
                    }
                }
            } else {
                pendingSubscriptions.add(subscribe)
            }
        }
    }

    fun unsubscribe(topic: String) {
        CoroutineScope(dispatcher).launch {
            // Only an identical queued string is removed: with "a,b" queued, unsubscribe("a")
            // leaves it in place.
            val pendingIndex = pendingSubscriptions.indexOf(topic)
            if (pendingIndex > -1) {
                pendingSubscriptions.removeAt(pendingIndex)
            }

            val connection = connection
            if (connection != null && connection.isConnected()) {
                connection.unsubscribe(topic)
            }
        }
    }

    /**
     * Treated like a disconnect: onConnected finds no live connection and schedules a retry.
     */
    final override fun onConnectionFailed() {
        onConnected()
    }

    override fun onMessage(message: TransportMessage) {
        // The push server's clock: its "__time" topic carries the server time (TI) for ServerClock,
        // which hands it on to the pages.
        if (message.topic == "__time") {
            // The "__time" topic returns before parsing, so it does not reset the heartbeat timer
            // or reach the listener.
            Regex("TI=(\\d+)").find(message.payload.toString(Charsets.UTF_8))?.let {
                CoroutineScope(Dispatchers.Main).launch { DataRegistry.util.setServerTime(it.groupValues[1]) }
            }
            return
        }
        CoroutineScope(dispatcher).launch {
            // An initial load keeps the full topic and cancels its timeout; an update drops the
            // last path segment. Example: "quotes/X/42" becomes "quotes/X", while "quotes" and
            // "/x" (slash at index 0) stay whole.
            var tid = if (message.messageType == MessageType.INITIAL_TOPIC_LOAD) {
                invalidateSubscriptionTimer(message.topic)
                message.topic
            } else {
                val index = message.topic.lastIndexOf("/")
                if (index > 0) {
                    message.topic.substringBeforeLast("/")
                } else {
                    message.topic
                }
            }

            // Any message restarts the idle window, so only silence longer than
            // Limits.timeoutMillis triggers idleTimeoutHandler.
            heartbeatTimer?.cancel()
            val idleTimer = Timer()
            heartbeatTimer = idleTimer
            idleTimer.schedule(object : TimerTask() {
                override fun run() {
                    CoroutineScope(dispatcher).launch {
                        idleTimeoutHandler()
                    }
                }
            }, Limits.timeoutMillis) // 80 second timeout

            // The registry of subscribed topics is the listener's (PageTopicManager's) topic map;
            // the stem store only holds a topic once its first load has been built.
            val dataPath = (listener as? PageTopicManager)?.topicListeners?.get(tid)

            var parsedMessages: Array<DataMessage> = arrayOf()
            // An initial load for a registered topic is parsed on Main with parseSingle; every
            // other message is parsed here on the dispatcher thread.
            val initialLoad = dataPath != null && message.messageType == MessageType.INITIAL_TOPIC_LOAD
            if (!initialLoad) {
                parsedMessages = parser.parse(message.payload, tid)
            }

            CoroutineScope(Dispatchers.Main).launch {
                if (initialLoad) {
                    parsedMessages = parser.parseSingle(message.payload, tid)
                }
                for (dataMessage in parsedMessages) {
                    // Each message carries its own topic (a delta's diff gives the record's id, or
                    // "<parent id>/<id>" for an insert), which replaces tid for the rest of the loop.
                    tid = dataMessage.topic
                    val data = dataMessage.data
                    if (data != null) {
                        // A non-empty session value replaces the user's session state; an empty or
                        // missing one leaves it as it is.
                        val sessionValue = data.getString(HashedValue.sessionKey) ?: ""
                        if (sessionValue.isNotEmpty()) {
                            DataRegistry.user.sessionState = sessionValue
                        }
                        if (tid == "EMPTY") {
                            if ((data.getString(HashedValue.topic) ?: "").isNotEmpty()) {
                                InfoReporter.log(
                                    LogGroup.EMPTY_TOPIC_ENTRY,
                                    "Empty topic ${data.getString(HashedValue.topic) ?: ""}"
                                )
                                tid = data.getString(HashedValue.topic) ?: ""
                                // The subscription timer is keyed by the real topic from the data,
                                // not by "EMPTY".
                                invalidateSubscriptionTimer(tid)
                                // The topic has no data now, so a stored stem loses its children.
                                DataRegistry.stemStore.getStem(tid)?.let { stem ->
                                    stem.children.toList().forEach { it.delete() }
                                }
                            }
                        }
                        listener?.setAttributes(data)
                    }
                    // The last flag is false only for an initial load of a registered topic.
                    parser.dispatchMessage(dataMessage, tid, message.topic, !initialLoad) { topic ->
                        listener?.setTitle(topic)
                    }
                }
                // Queued after every parsed message of this payload has been dispatched.
                DataRegistry.validator.invokeLater {
                    listener?.setResponse(message)
                }
            }
        }
    }

    /**
     * Handles a live connection as well as failure and disconnect, which both call in here.
     */
    final override fun onConnected() {
        CoroutineScope(dispatcher).launch {
            connectInProgress = false

            val connection = connection
            if (connection != null && connection.isConnected()) {
                clientId = this@StreamDataProcessor.connection?.url ?: ""

                // Example: a url "host-7" gives clientId "host"; a url with no dash is kept whole.
                if (clientId.indexOf("-") > -1) {
                    clientId = clientId.substringBefore("-", clientId)
                }

                if (clientConnected) {
                    CoroutineScope(Dispatchers.Main).launch { listener?.onReconnected() }
                } else {
                    clientConnected = true
                }

                reconnectTimer?.let {
                    it.cancel()
                    reconnectTimer = null
                }

                // A live connection starts the idle window before the queues are flushed.
                heartbeatTimer?.cancel()
                val idleTimer = Timer()
                heartbeatTimer = idleTimer
                idleTimer.schedule(object : TimerTask() {
                    override fun run() {
                        CoroutineScope(dispatcher).launch { idleTimeoutHandler() }
                    }
                }, Limits.timeoutMillis)
                processQueues()
            } else if (reconnectTimer == null){
                clientId = "Not connected"
                reconnectTimer?.cancel()

                // random() over an inclusive range gives 0 to 5000, so the delay is 5000 to 10000
                // ms.
                val reconnectDelay = (0L..5000L).random() + 5000L // random delay 5-10 seconds
                val retryTimer = Timer()
                reconnectTimer = retryTimer
                retryTimer.schedule(object : TimerTask() {
                    override fun run() {
                        CoroutineScope(dispatcher).launch { reconnectHandler() }
                    }
                }, reconnectDelay)

                InfoReporter.log(LogGroup.CONNECTION_ENTRY, "Reconnect in $reconnectDelay ms $this")
                // Stopping the heartbeat keeps the idle handler from starting a second reconnect
                // alongside the retry.
                heartbeatTimer?.cancel()
            }
        }
    }

    final override fun onDisconnected() {
        onConnected()
    }

    fun close(flags: CloseReason) {
        CoroutineScope(dispatcher).launch {
            heartbeatTimer?.cancel()
            closeConnection(connection, flags)
        }
    }

    fun connect() {
        // The flag is read on the caller's thread before anything is launched.
        if (connectInProgress) {
            return
        }

        val newConnection = ConnectionManager(this)
        CoroutineScope(dispatcher).launch {
            connection?.let {
                closeConnection(it, CloseReason.NONE)
            }
            connectInProgress = true
            closing = false
            connection = newConnection
            newConnection.maxAttempts = 0

            // Get topics from callback
            var topics = ArrayList<String>()
            val provider = topicsProvider
            if (provider != null) {
                // withContext suspends this block, so other dispatcher work can run while the
                // provider executes on Main.
                withContext(Dispatchers.Main) {
                    topics = provider()
                }
            }

            for (bitem: ConnectionDetails in connectionDetails) {
                bitem.transport = handlers[bitem.transportMethod] ?: TcpSocketTransport()

                // Topics are written back into the shared ConnectionDetails, so the duplicate
                // check stops repeat connects from growing the list. Example: "a,b" with topics
                // ["b","c"] becomes "a,b,c".
                for (t: String in topics) {
                    if (!bitem.topic.split(",").contains(t)) {
                        bitem.topic = "${bitem.topic},$t"
                    }
                }

                newConnection.connect(bitem)
            }
            // Every address is queued; the manager now tries them in turn.
            newConnection.connect()
        }
    }
}
