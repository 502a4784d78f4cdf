/*
 * A layout that hosts a ScrollWebView and sits between native code and the page it shows. Scripts
 * passed to evaluateScript run only while the container is resumed and ready; otherwise they wait
 * in a queue that onCreateChildren replays after a suspend change. createChildren configures the
 * web view, passes this class as the WebViewCallbacks of a DelegatingWebViewClient, exposes a
 * bridge object for each NativeEvent and marks the container ready. The page callbacks
 * (onPageStarted, onPageFinished) reset state after a reload, move currentURL into previousURL,
 * notify the ViewEventListener delegates and drain the FunctionQueues that reload and
 * afterRenderEnd fill.
 */
package com.calbeza.gen6.ui

import alerts.ListenerRegistry
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.delegate.DelegateList
import com.calbeza.gen6.delegate.Delegates
import com.calbeza.gen6.net.UserAgent
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.gen6.validation.FunctionQueue
import com.calbeza.gen6.validation.ValidationManager
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import kotlin.math.ceil
import kotlin.math.roundToInt

open class WebViewContainer(context: Context) :
    ValidatedLayout(context), WebViewCallbacks, Delegates<ViewEventListener> {

    private val delegateList = DelegateList<ViewEventListener>()
    /**
     * Stays null until createChildren installs a client; while it is null, reload does nothing and
     * isLoaded is false.
     */
    open var webviewClient: DelegatingWebViewClient? = null

    /**
     * The setter forwards to the web view at once, and createChildren assigns it again, so a
     * handler set before the view is built still reaches it.
     */
    var onScrollHandler: (() -> Unit)? = null
        set(value) {
            webview.onScrollHandler = value
            field = value
        }

    @SuppressLint("ClickableViewAccessibility")
    var onTouchHandler: View.OnTouchListener? = null
        set(value) {
            webview.setOnTouchListener(value)
            field = value
        }

    /**
     * paintGraphics fills the whole rect with this colour; null paints nothing, and the web view
     * itself is transparent.
     */
    var backgroundColor: ArgbColor? = null

    /**
     * While false, evaluateScript queues scripts instead of running them; reload clears it, and
     * createChildren or the start of the reloaded page sets it again.
     */
    private var ready = false
    private var needsResume = false

    var webview = ScrollWebView(context)

    var currentURL = ""
        internal set
    var previousURL = ""
        private set

    open var customUserAgent = UserAgent.defaultUserAgent

    /**
     * Starts true, so early scripts are queued. Assigning the same value does nothing; a real
     * change flags needsResume, which onCreateChildren consumes to replay the queue and report
     * visibility.
     */
    var suspended = true
        set(value) {
            if (value == field) return
            field = value
            needsResume = true
            markNeedsCreate()
        }

    var allowScrolling = true
        set(value) {
            field = value
            webview.allowScrolling = value
        }

    /**
     * name holds the script text itself.
     */
    data class MessageQueueItem(val name: String, val callback: ((String?, String?) -> Unit)?)

    private val messageQueue by lazy { ArrayList<MessageQueueItem>() }
    /**
     * Keyed by the script text before its first "(", each list holds retry closures for calls
     * parked under that key; onPageStarted clears it when a reload starts.
     */
    val sportsMethodsAvailable by lazy { mutableMapOf<String, ArrayList<(() -> Unit)>>() }
    private val installedKeys by lazy { mutableMapOf<String, Boolean>() }

    private var pendingUrl: String = ""
    private var pendingHash: String = ""

    fun evaluateScript(
        js: String,
        callback: ((String?, String?) -> Unit)? = null
    ) {

        if (js.contains("nativeAppCallBacks")) {
            val methodName = js.split("(")[0]

            val callbacks = sportsMethodsAvailable[methodName]
            // A missing or non-empty list parks the call as a closure that re-runs evaluateScript,
            // and only an existing empty list lets it run now. E.g. "nativeAppCallBacks.open(1)"
            // with no entry stores one closure under "nativeAppCallBacks.open" and returns.
            if (callbacks == null || callbacks.isNotEmpty()) {
                val newCallbacks = callbacks ?: arrayListOf()
                newCallbacks.add {
                    evaluateScript(js, callback)
                }
                sportsMethodsAvailable[methodName] = newCallbacks
                return
            }
        }

        // Otherwise the script and callback are appended, in call order, to messageQueue.
        if (!suspended && ready) {
            try {
                webview.evaluateJavascript(js) { result ->
                    deliverResult(callback, result)
                }
            } catch (e: Exception) {
                val errorStr = "Error evaluating JS -> ${e.message}"
                InfoReporter.log(LogGroup.WEBVIEW_ENTRY, errorStr)
                // On failure the callback gets a null result and the error text as its second
                // argument.
                callback?.invoke(null, errorStr)
            }
        } else {
            messageQueue.add(MessageQueueItem(js, callback))
        }
    }

    private fun deliverResult(callback: ((String?, String?) -> Unit)?, resultJson: String?) {
        // The raw result string from the page goes first, with a null error.
        callback?.invoke(resultJson, null)
    }

    fun loadHash(hash: String) {
        var newURL = ""
        var uriString: String? = null
        try {
            val encodedHash = URLEncoder.encode(hash, "UTF8")
            uriString = URI("http://localhost:4365/#$encodedHash").toString()
            newURL = URLDecoder.decode(uriString, "UTF8")
        } catch (e: Exception) {
            // Falls back to the still encoded URI when only the decoding failed
            if (uriString != null) {
                newURL = uriString
            }
            // The trace names the configured domain with the raw hash, not the localhost URL that
            // is loaded.
            ErrorReporter.trace("Invalid URL requested ${DataRegistry.config.domain.toHostWithScheme()}#$hash")
        }

        // When nothing new would load, PageRenderEnd is still dispatched later, so afterRenderEnd
        // work and listeners run as if the page had rendered. If encoding itself failed, newURL is
        // empty and matches an empty currentURL.
        if(currentURL == newURL) {
            ValidationManager.instance.invokeLater {
                dispatchEvent(NativeEvent.PageRenderEnd, "", byteArrayOf())
            }
            return
        }

        webview.loadUrl(newURL)

        // Set as soon as loading is requested; onPageFinished later overwrites it with the URL the
        // web view reports.
        currentURL = newURL
    }

    fun loadFullUrl(fullUrl: String) {
        var newURL = ""
        var uriString: String? = null
        try {
            // Encoding the whole URL and decoding it again normally gives back fullUrl unchanged;
            // the URI parse in between is what can throw.
            val encodedFullUrl = URLEncoder.encode(fullUrl, "UTF8")
            uriString = URI(encodedFullUrl).toString()
            newURL = URLDecoder.decode(uriString, "UTF8")
        } catch (e: Exception) {
            // Falls back to the still encoded URI when only the decoding failed
            if (uriString != null) {
                newURL = uriString
            }
            ErrorReporter.trace("Invalid URL requested $fullUrl")
        }

        if(currentURL == newURL) {
            ValidationManager.instance.invokeLater {
                dispatchEvent(NativeEvent.PageRenderEnd, "", byteArrayOf())
            }
            return
        }

        webview.loadUrl(newURL)

        currentURL = newURL
    }

    private val reloadQueue by lazy { FunctionQueue() }
    private var lastReloadUrl = ""
    fun reload(callback: (() -> Unit)? = null) {
        // Without a client the callback is dropped and nothing is reloaded.
        if(webviewClient == null ) return
        InfoReporter.log(LogGroup.WEBVIEW_ENTRY, "WebView reloaded -> ${url}")

        needsResume = false
        // Cleared so scripts sent during the reload are queued; onPageStarted sets it again for
        // the reloaded URL.
        ready = false
        callback?.let {
            // Held until onPageFinished sees lastReloadUrl, then run before delegates get onReset.
            reloadQueue.enqueue(callback)
        }
        ValidationManager.instance.invokeLater {
            // While a page is still loading, the reload waits in loadFinishedQueue, which
            // onPageFinished drains.
            if (webviewClient?.isPageFinished == true) {
                // onPageStarted and onPageFinished compare against this to recognise the reload.
                lastReloadUrl = url
                webview.reload()
            } else {
                loadFinishedQueue.enqueue {
                    lastReloadUrl = url
                    webview.reload()
                }
            }
        }
    }

    override fun onUrlLoading(urlString: String, isMainFrame: Boolean): Boolean {
        if(isMainFrame) {
            // Only main-frame mailto: and tel: links leave the web view, as ACTION_VIEW and
            // ACTION_DIAL intents; every other URL returns false.
            val intent: Intent = when {
                urlString.startsWith("mailto:") -> {
                    Intent(Intent.ACTION_VIEW)
                }
                urlString.startsWith("tel:") -> {
                    Intent(Intent.ACTION_DIAL)
                }
                else -> return false
            }
            intent.data = Uri.parse(urlString)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                InfoReporter.log(LogGroup.WEBVIEW_ENTRY, "No activity to handle $urlString")
            }
            // True even when no activity could handle the link, so it is not loaded in the page
            // either.
            return true
        }
        return false
    }

    fun setScrollY(toY: Float?) {
        // toY is in layout units and is scaled by density, e.g. 10 at density 3 scrolls to 30
        // pixels; null keeps the current scrollY.
        webview.scrollTo(0, toY?.let { (it * density).toInt() } ?: webview.scrollY)
    }

    final override fun updateFrame() {
        super.updateFrame()
        // The frame size is in layout units and is converted to pixels for the child view.
        webview.layout(0, 0, (density * widthInt).toInt(), (density * heightInt).toInt())
    }

    var scrollIndicatorInsets: Float
        get() = webview.paddingTop.toFloat()
        set(value) {
            // Sets only the top padding, scaled to pixels, and zeroes the other three sides.
            webview.setPadding(0, value.times(density).toInt(), 0, 0)
        }

    private fun animateScrollTo(toY: Int) {
        // tween gets a setter that writes the rounded progress into scrollY, a start read from the
        // current scrollY and the target toY, which is used as pixels without density scaling.
        tween(
            { progress ->
                webview.scrollY = progress.roundToInt()
            },
            { webview.scrollY.toFloat() },
            { toY.toFloat() },
            0.5f
        )
    }

    fun goBack() {
        webview.goBack()
    }

    fun goForward() {
        webview.goForward()
    }

    fun canGoBack(): Boolean {
        return webview.canGoBack()
    }

    fun canGoForward(): Boolean {
        return webview.canGoForward()
    }

    fun setBetslip(value: Boolean) {
        webview.isBetslip = value
    }

    val isLoaded: Boolean
        get() = webviewClient?.isPageFinished == true

    val canSwipe: Boolean
        get() {
            // True when no touch is in progress, or when the current touch has already
            // over-scrolled the web view.
            return !webview.isTouchActive || (webview.isTouchActive && webview.hasOverScrolled)
        }

    fun dispatchEvent(type: NativeEvent, message: String, data: ByteArray) {
        // Iterating a copy lets a delegate add or remove delegates from inside its callback; each
        // delegate gets onMessage and then onData.
        delegates.toTypedArray().forEach { delegate ->
            delegate.onMessage(type, message)
            delegate.onData(type, data)
        }
        // Listeners registered while an alert is up hear every page's events.
        ListenerRegistry.instance.dispatch(type, message)
        if (type == NativeEvent.PageRenderEnd) {
            renderEndQueue.runAll()
        }
    }

    /**
     * loadFinishedQueue is drained at the end of onPageFinished, and renderEndQueue on each
     * PageRenderEnd event.
     */
    private val loadFinishedQueue by lazy { FunctionQueue() }
    private val renderEndQueue by lazy { FunctionQueue() }

    fun afterRenderEnd(func: () -> Unit) {
        renderEndQueue.enqueue(func)
    }

    val url: String
        get() = webview.url.orEmpty()

    val title: String? get() = webview.title

    override val delegates: ArrayList<ViewEventListener>
        get() = delegateList.delegates

    final override fun addDelegate(delegate: ViewEventListener) = delegateList.addDelegate(delegate)
    final override fun removeDelegate(delegate: ViewEventListener) = delegateList.removeDelegate(delegate)

    private val messageHandlers by lazy { AndroidMessageHandlers() }
    /**
     * Forgetting the key lets registerMessageHandler install a new handler for this event.
     */
    fun removeMessageHandler(name: NativeEvent) {
        installedKeys.remove(name.eventName)
        messageHandlers.unregister(name)
    }

    fun scrollToOffset(toY: Int? = null, animated: Boolean = true) {
        if (animated) {
            // Animated with no target scrolls to the top, while the non-animated path keeps the
            // current position.
            animateScrollTo(toY ?: 0)
        } else {
            webview.scrollTo(0, toY ?: webview.scrollY)
        }
    }

    val scrollIsAtTop: Boolean
        get() = webview.scrollY <= 0

    final override fun onPageFinished(url: String) {
        if (url == lastReloadUrl) {
            // A finished reload runs the queued reload callbacks and sends onReset before the
            // usual notifications.
            reloadQueue.runAll()
            delegates.forEach { it.onReset() }
        }
        webview.evaluateJavascript("document.body.style.touchAction='initial';", null)
        delegates.forEach { it.onDestroy() }
        previousURL = currentURL
        // previousURL already holds the old currentURL here, so the check below compares the
        // finished URL with the URL shown before. E.g. currentURL "A" and finished "B" while ready
        // give onStatusChanged("B", "A").
        val oldPreviousURL = previousURL
        currentURL = url
        if(url != oldPreviousURL && ready) {
            delegates.forEach { it.onStatusChanged(url, previousURL) }
        }
        // Runs reloads that were waiting for this load to finish.
        loadFinishedQueue.runAll()
    }

    final override fun onPageStarted(url: String) {
        if (url == lastReloadUrl) {
            // Scripts queued and calls parked for the old page are dropped when the reload starts,
            // and ready lets new scripts run straight away.
            messageQueue.clear()
            sportsMethodsAvailable.clear()
            ready = true
        }
        delegates.forEach { it.onFinished() }
    }

    fun destroy() {
        delegates.clear()
        webview.destroy()
    }


    final override fun onCreateChildren() {
        // Acts only after suspended has changed; the queue is replayed only when resumed, but
        // delegates hear the new suspended value in both cases.
        if (needsResume) {
            needsResume = false
            if (!suspended) {
                // Taken out first: a page still reloading (not ready) queues its scripts again.
                messageQueue.toList().also { messageQueue.clear() }.forEach { item ->
                    evaluateScript(item.name, item.callback)
                }
            }
            delegates.forEach { it.onVisibilityChanged(suspended) }
        }
    }
    @SuppressLint("SetJavaScriptEnabled")
    override fun createChildren() {

        // A client assigned beforehand is kept, and only a missing one is created here.
        val client = webviewClient ?: DelegatingWebViewClient(this)
        webviewClient = client

        webview.onScrollHandler = onScrollHandler
        webview.webViewClient = client

        webview.settings.apply {
            javaScriptEnabled = true
            allowFileAccess = true
            builtInZoomControls = false
            setSupportZoom(false)
            setDomStorageEnabled(true)
            cacheMode = WebSettings.LOAD_NO_CACHE
            mediaPlaybackRequiresUserGesture = false
            // Read once when the view is built, so later changes to customUserAgent are not
            // applied here.
            userAgentString = customUserAgent
            textZoom = 100
        }

        // Third-party cookies are accepted for this web view only.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webview, true)

        webview.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        webview.setBackgroundColor(Color.TRANSPARENT)

        // A handler registered before the view was built is kept.
        NativeEvent.values().filter { installedKeys[it.eventName] == null }.forEach { evt ->
            messageHandlers.register(evt, WebMessageBridge(evt, this))
        }
        // The page reaches the handlers through the global object androidMessageHandlers.
        webview.addJavascriptInterface(messageHandlers, "androidMessageHandlers")

        addView(webview)

        // A pending full URL takes precedence over a pending hash, and each is cleared after use.
        if (pendingUrl.isNotEmpty()) {
            loadFullUrl(pendingUrl)
            pendingUrl = ""
        } else if (pendingHash.isNotEmpty()) {
            loadHash(pendingHash)
            pendingHash = ""
        }

        markNeedsCreate()
        invalidateFrame()
        // Set only after the view is configured and added.
        ready = true

        delegates.forEach { it.onCleared() }
        webview.overScrollMode = View.OVER_SCROLL_NEVER
    }

    final override fun scrollTo(x: Int, y: Int) {
        // x is ignored, and the call becomes an animated scrollToOffset of the web view.
        scrollToOffset(y)
    }

    val scrollOffset: Point2
        get() {
            val scale = density
            return Point2(webview.scrollX.toFloat() * scale, webview.scrollY.toFloat() * scale)
        }

    final override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
        backgroundColor?.let {
            graphics.fillRect(rect, it)
        }
    }

    override fun setContentDescription(contentDescription: CharSequence?) {
        super.setContentDescription(contentDescription)
        // The web view gets the same description with a "-wv" suffix; a null description becomes
        // "null-wv".
        webview.contentDescription = "$contentDescription-wv"
    }

    override var height: Float
        get() = super.height
        set(height) {
        // Heights are rounded up to whole units, e.g. 10.2 becomes 11.
        super.height = ceil(height.toDouble()).toFloat()
    }

    final override var userInteractionEnabled: Boolean
        get() = webview.allowTapping
        set(value) {
        webview.allowTapping = value
        super.userInteractionEnabled = value
    }

    fun registerMessageHandler(delegate: JsMessageReceiver, name: NativeEvent) {
        // The first handler for an event wins; later calls are ignored until removeMessageHandler,
        // and createChildren does not replace handlers installed here.
        if (installedKeys[name.eventName] == null) {
            installedKeys[name.eventName] = true
            messageHandlers.register(name, WebMessageBridge2(name, this, delegate))
        }
    }
}
