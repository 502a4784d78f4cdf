package com.calbeza.mainmodule

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.ui.JsMethodRegistry
import com.calbeza.gen6.ui.NativeCallback
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.ui.ViewEventListener
import com.calbeza.gen6.ui.WebViewContainer
import java.lang.ref.WeakReference

/**
 * Registers the page's public push handlers on the webview and keeps track
 * of the topics the page has subscribed to.
 */
class PushSubscriptions(webView: WebViewContainer) :
    SubscriptionDelegate, TopicUnsubscribeDelegate, ViewEventListener {

    /**
     * Held weakly so this object does not keep the webview alive; onVisibilityChanged returns
     * early once it is gone.
     */
    private val webViewRef = WeakReference(webView)
    private val pushConnection = PublicSubscribeBridge(webView, this)
    /**
     * Used as a set: values are always true and only a key's presence counts.
     */
    private var subscribedTopics: MutableMap<String, Boolean> = mutableMapOf()

    init {
        webView.registerMessageHandler(pushConnection, NativeEvent.PublicPushSubscribe)
        webView.registerMessageHandler(PushUnsubscribeHandler(this), NativeEvent.PublicPushUnsubscribe)
        webView.registerMessageHandler(PublicPushBridge(), NativeEvent.PublicPushSend)
        webView.addDelegate(this)
    }

    /** A single-level topic matches if it or any ancestor in the topic tree is
     *  subscribed; a multi-level topic matches if any of its levels does.
     *  The whole topic string matching also counts. */
    override fun isTopicAllowed(topic: String): Boolean {
        val levels = topic.split("/")
        var allowed = false
        if (levels.size == 1) {
            // Walks from the topic's stem up through its parents; the first subscribed id allows
            // the topic.
            var candidate = DataRegistry.stemStore.getStem(topic)
            while (candidate != null) {
                val id = candidate.data.getString(HashedValue.instance) ?: ""
                if (subscribedTopics[id] != null) { allowed = true; break }
                candidate = candidate.parent
            }
        } else {
            // A level never contains "/", so the recursive call always takes the single-level
            // branch. For "a/b", a subscription to "a", "b" or an ancestor of either allows it.
            for (level in levels) if (isTopicAllowed(level)) { allowed = true; break }
        }
        // An exact subscription to the full string allows the topic even when no level matched.
        return allowed || subscribedTopics[topic] != null
    }

    override fun onTopicSubscribed(topic: String) {
        subscribedTopics[topic] = true
    }

    /** When true, clears the subscriptions; otherwise asks the page to reconnect
     *  push and, a second later, sends the connection id again. */
    override fun onVisibilityChanged(visible: Boolean) {
        if (visible) {
            subscribedTopics = mutableMapOf()
            return
        }
        val page = webViewRef.get() ?: return
        val method = JsMethodRegistry.findMethodName(NativeCallback.ReconnectPush)
        // The connection id is resent one second after the reconnect script reports back.
        page.evaluateScript("$method()") { _, _ -> after(1.0f) {
            pushConnection.sendConnectionId(DataRegistry.user.token)
        }}
    }

    override fun onReset() {
        subscribedTopics = mutableMapOf()
        // A reset resends the id without running the reconnect script first.
        after(1.0f) { pushConnection.sendConnectionId(DataRegistry.user.token) }
    }
    override fun unsubscribeTopic(topic: String) { subscribedTopics.remove(topic) }
}
