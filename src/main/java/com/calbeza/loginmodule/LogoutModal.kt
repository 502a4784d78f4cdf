/*
 * Builds a full-screen logout popup from data: it reads a fixed stem from the stem store and turns
 * each child into a view by looking up its componentName in the LogoutModalStyles maps and calling
 * that class's primary constructor. Top-level items are BaseModalItem subclasses. The two list
 * panels build their own StemView children the same way and hand each DelegateButton a weak
 * reference to themselves, so a tap can close the modal. LinkText removes marker characters from
 * its text, turns the marked ranges into styled spans and, for a single link, a tap-to-call
 * handler. WebViewPanel loads a members page and closes or redirects the popup through
 * MessageBridge, which decodes JSON messages that the page posts.
 */
package com.calbeza.loginmodule

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Marker
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.AttributedTextView
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.JsMessageReceiver
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.PopupComponent
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemAttributeTextView
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.StemView
import com.calbeza.gen6.ui.TapEvent
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WebViewContainer
import com.calbeza.gen6.ui.ViewEventListener
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.afterLayoutOnce
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.util.ModuleName
import com.calbeza.sportsbook.App
import com.google.gson.Gson
import java.lang.ref.WeakReference
import kotlin.reflect.full.primaryConstructor
import app.theme.ThemeColors

/**
 * Popup root; its children are built only from the stem store, and its size tracks the App screen
 * values.
 */
class LogoutModal(context: Context) : LayoutContainer(context), PopupComponent {

    override fun createChildren() {

        // Registered here and removed in onDetachedFromWindow, so the modal's width and height
        // follow App's screenWidth and heightDp.
        App.addObserver(this) {
            this.width = it.screenWidth
            this.height = it.heightDp
        }

        // If the stem is missing, the modal stays empty and nothing is reported.
        val stem = DataRegistry.stemStore.getStem("#LIM#")
        stem?.let {
            addStemItems(it)
        }
    }

    override fun onDetachedFromWindow() {
        // Without this, App would keep a reference to the detached modal and keep resizing it.
        App.removeObserver(this)
        super.onDetachedFromWindow()
    }

    /**
     * The stem is assigned before appendChild, so the item already has its data when it is
     * attached.
     */
    private fun addStemItems(parentStem: Stem) {
        if (parentStem.children.size > 0) {
            // Children whose componentName has no entry in LogoutModalStyles.customItemsMap are skipped without
            // error.
            parentStem.children.forEach { child ->
                LogoutModalStyles.customItemsMap[child.data.getString(HashedValue.componentName)]?.let { key ->
                    (key.primaryConstructor?.call(context) as BaseModalItem?)?.let {
                        it.stem = child
                        this@LogoutModal.appendChild(it)
                    }
                }
            }
        }
    }

    /**
     * Common type for top-level items: a layout container that can hold a stem.
     */
    abstract class BaseModalItem(context: Context) : LayoutContainer(context), StemAware {}

    /**
     * Full-width row that shows the stem's symbol text, centred horizontally.
     */
    class TextLabel(context: Context) : StemView(context) {
        override var stem: Stem? = null

        val text = AttributedTextView(context)

        override fun onCreateChildren() {
            stem?.data?.getString(HashedValue.symbol)?.let {
                text.onChanged(it, ModuleName.LoginModule)
            }
        }

        override fun createChildren() {
            percentWidth = WidthFraction.Full.value
            text.autoSizeToTextWidth = true
            text.autoSizeToTextHeight = true
            text.textFormat = LogoutModalStyles.smallTextStyle
            appendChild(text)
        }

        override fun onLayoutRequested() {
            height = text.formatter.height.toFloat()
            // Centres the text, e.g. width 325 and text width 125 give x = 100.
            text.x = (width - text.formatter.width) / 2
        }
    }

    /**
     * Text whose marked ranges are coloured, and which becomes tappable when it holds exactly one
     * link.
     */
    class LinkText(context: Context) : StemAttributeTextView(context) {
        private var links = arrayOf<IntRange>()

        override fun onCreateChildren() {
            super.onCreateChildren()
            stem?.data?.getString(HashedValue.symbol)?.let {
                onChanged(it, ModuleName.MainModule)
            }
        }

        // Each pair of U+0001 markers is stripped and the text between them becomes a tappable range.
        override var transformBy: ((String) -> String) = { input ->
            links = arrayOf()
            text = input

            val delimiter = "\u0001"
            var str = input
            while (true) {
                // linkStart is read before the first marker is dropped, so it is where the link text
                // starts in the stripped string.
                val linkStart = str.indexOf(delimiter)
                // No marker left, so all links have been found.
                if (linkStart == -1) {
                    break
                }
                str = str.replaceFirst(delimiter, "")
                val linkEnd = str.indexOf(delimiter)
                // An opening marker with no closing one is removed, no range is recorded and the
                // rest of the text stays plain.
                if (linkEnd == -1) {
                    break
                }
                str = str.replaceFirst(delimiter, "")
                // linkEnd holds an end position, not a last index, which is why the spans and the tap
                // handler below use it as the end.
                links += linkStart..linkEnd
            }

            if (links.size == 1) {
                val callTelephone: () -> Unit = {
                    stem?.let {
                        // The number comes from the stem's margins attribute, not from the link
                        // text, and is opened as a tel URI with ACTION_VIEW.
                        it.data.getString(HashedValue.margins)?.let {
                            val uri = Uri.parse("tel://$it")
                            if (uri == null) {
                                ErrorReporter.trace("Unable to start call for LastLoginModal")
                            } else {
                                val action = Intent(Intent.ACTION_VIEW).apply { data = uri }
                                context.startActivity(action)
                            }
                        }
                    }
                }
                // The range's last value is the end position, so the tap area matches the spans.
                addRangeTapHandler(links[0].first, links[0].last, callTelephone)
            }

            str
        }

        override fun createChildren() {
            moduleName = ModuleName.LoginModule
            autoSizeToTextHeight = true
            super.createChildren()
            stemAttributeName = HashedValue.formattedLine
            textFormat = LogoutModalStyles.smallTextStyle
        }

        /**
         * Rebuilt on each read from the current text and links, with colour and typeface taken
         * from regularTextStyle while the body uses smallTextStyle.
         */
        override val attributes: SpannableStringBuilder
            get() {
                val ssb = SpannableStringBuilder(text)
                links.forEach {
                    ssb.setSpan(
                        ForegroundColorSpan(LogoutModalStyles.regularTextStyle.color.argb),
                        it.first,
                        it.last,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    ssb.setSpan(
                        StyleSpan(LogoutModalStyles.regularTextStyle.typeface.style),
                        it.first,
                        it.last,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
                return ssb
            }

        override fun onLayoutRequested() {
            super.onLayoutRequested()
            // Pushes the measured height up, so a ContainerPanel grows to fit wrapped text.
            parent?.height = height
        }
    }

    /**
     * Full-width wrapper that gives a LinkText its width and takes its height back from it.
     */
    class ContainerPanel(context: Context) : StemView(context) {
        private val linkText = LinkText(context)

        override fun createChildren() {
            percentWidth = WidthFraction.Full.value
            // The stem is copied once here, so it must be set before createChildren runs.
            linkText.stem = stem
            appendChild(linkText)
        }

        override fun onLayoutRequested() {
            // Once the width is set, LinkText sets this panel's height in its own
            // onLayoutRequested.
            linkText.width = width
        }
    }

    /**
     * Rounded panel 325 wide that stacks stem-built children vertically, and removes the modal
     * when one of its buttons is tapped.
     */
    class SimpleListPanel(context: Context) : BaseModalItem(context), ActionDelegate {
        override var stem: Stem? = null

        override fun createChildren() {
            width = 325f
            // With no stem, the panel has no children.
            val stem = stem ?: return
            stem.children.forEach { child ->
                LogoutModalStyles.baseElementsMap[child.data.getString(HashedValue.componentName)]?.let { key ->
                    (key.primaryConstructor?.call(context) as StemView?)?.let {
                        (it as? DelegateButton)?.delegate = WeakReference(this@SimpleListPanel)
                        it.stem = child
                        this@SimpleListPanel.appendChild(it)
                    }
                }
            }
        }

        override fun onCreateChildren() {
            stem?.let { stem ->
                stem.data.run {
                    // The four layout values come from stem attributes; a missing or non-numeric
                    // value becomes 0, e.g. "12" gives 12f and "abc" gives 0f.
                    val outer = this.getString(HashedValue.margins)?.toFloatOrNull() ?: 0f
                    val sep = this.getString(HashedValue.spanFrom)?.toFloatOrNull() ?: 0f
                    val topPadding = this.getString(HashedValue.spanTo)?.toFloatOrNull() ?: 0f
                    val bottomPadding = this.getString(HashedValue.composite)?.toFloatOrNull() ?: 0f
                    // After layout, the callback marks the parent dirty, so the modal lays out
                    // again with the panel's new size.
                    layout = afterLayoutOnce(verticalLayout(sep, topPadding, outer, bottomPadding)) {
                        parent?.let {
                            (it as? ValidatedLayout)?.markLayoutDirty()
                        }
                    }
                }
            }
        }

        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            graphics.fillRoundRect(rect, ThemeColors.steel, 2.0f)
        }

        override fun onDismiss() {
            // Nothing happens unless the parent is a LogoutModal.
            parent?.let {
                (it as? LogoutModal)?.let {
                    PopupManager.removePopup(it)
                }
            }
        }
    }

    /**
     * Same as SimpleListPanel, except that it adds sep to its height after layout and dismisses
     * the top popup before removing the modal.
     */
    class ListPanel(context: Context) : BaseModalItem(context), ActionDelegate {
        override var stem: Stem? = null

        override fun createChildren() {
            width = 325f
            val stem = stem ?: return
            stem.children.forEach { child ->
                LogoutModalStyles.baseElementsMap[child.data.getString(HashedValue.componentName)]?.let { key ->
                    (key.primaryConstructor?.call(context) as StemView?)?.let {
                        (it as? DelegateButton)?.delegate = WeakReference(this@ListPanel)
                        it.stem = child
                        this@ListPanel.appendChild(it)
                    }
                }
            }
        }

        override fun onCreateChildren() {
            stem?.let { stem ->
                stem.data.run {
                    val outer = this.getString(HashedValue.margins)?.toFloatOrNull() ?: 0f
                    val sep = this.getString(HashedValue.spanFrom)?.toFloatOrNull() ?: 0f
                    val topPadding = this.getString(HashedValue.spanTo)?.toFloatOrNull() ?: 0f
                    val bottomPadding = this.getString(HashedValue.composite)?.toFloatOrNull() ?: 0f
                    layout = afterLayoutOnce(verticalLayout(sep, topPadding, outer, bottomPadding)) {
                        parent?.let {
                            // Adds one extra separator below the last child, e.g. height 200 and
                            // sep 8 give 208; this is skipped when there is no parent.
                            this@ListPanel.height += sep
                            (it as? ValidatedLayout)?.markLayoutDirty()
                        }
                    }
                }
            }
        }

        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            graphics.fillRoundRect(rect, ThemeColors.steel, 2.0f)
        }

        override fun onDismiss() {
            // Both calls run: first the top popup is dismissed, then the modal itself is removed.
            PopupManager.dismissTopPopup()
            parent?.let {
                (it as? LogoutModal)?.let {
                    PopupManager.removePopup(it)
                }
            }
        }
    }

    /**
     * Gson target for page messages; all fields are nullable because any of them may be missing
     * from the JSON, and only message and url are read here.
     */
    @Marker
    data class MembersPayload(
        var message: String?,
        var loginStateChanged: String?,
        var sessionTerminated: String?,
        var sourceOrigin: String?,
        var source: Int?,
        var url: String?,
        var membersNotificationRequired: String?
    )

    /**
     * Handles messages from the members page: a handshake reply, closing the popup and opening
     * outside links.
     */
    class MessageBridge(private val popupManagerDelegate : PopupComponent, private val webView: WebViewContainer) : JsMessageReceiver {
        override fun postMessage(message: String) {
            // Empty or undecodable messages are dropped; a decode failure is logged, and a null
            // result also returns.
            if (message.isEmpty()) return
            val payload = try {
                Gson().fromJson(message, MembersPayload::class.java)
            } catch (e: Exception) {
                ErrorReporter.trace("Failed to decode MembersPayload - ${e.message}")
                null
            } ?: return

            if (payload.message == "IFRAME_LOADED") {
                // Handshake: the page's load notice is answered by posting IFRAME_HOSTED back into
                // the page.
                webView.evaluateScript("window.postMessage({ message: \"IFRAME_HOSTED\"})")
            } else if (payload.message == "IFRAME_COMPLETE") {
                // Removes the popup passed in, which is WebViewPanel's parent.
                PopupManager.removePopup(popupManagerDelegate)
            } else if (payload.message == "NAV_BROWSER") {
                val uri = Uri.parse(payload.url ?: "")
                if (uri == null) {
                    return
                }
                val scheme = uri.scheme?.lowercase()
                if ((scheme != "http" && scheme != "https") || uri.host.isNullOrEmpty()) {
                    ErrorReporter.trace("Ignoring NAV_BROWSER request with unsupported url")
                    return
                }
                Intent(Intent.ACTION_VIEW).also {
                    it.data = uri
                    it.addCategory(Intent.CATEGORY_BROWSABLE)
                    // With no current activity, the link is not opened.
                    App.currentActivity?.startActivity(it)
                }
            }
        }
    }

    /**
     * Screen-sized panel that hosts the members web page and wires up its message bridge.
     */
    class WebViewPanel(context: Context) : BaseModalItem(context), PopupComponent, ViewEventListener {
        override var stem: Stem? = null

        var webView = WebViewContainer(context)

        private val url: String = run {
            val domain = DataRegistry.config.domain.toHostWithScheme().replace("www", "members", false)
            buildString {
                append("$domain/redirectionapi/router?pageid=59&prdid=1&platformid=")
                append(DataRegistry.user.platformId)
            }
        }

        override fun onCreateChildren() {
            height = App.heightDp
            width = App.screenWidth
            includeInLayout = false
            webView.suspended = false
            webView.backgroundColor = ThemeColors.transparent
            appendChild(webView)
            // If the parent is not a PopupComponent, the web view is added but no page is loaded
            // and no bridge is registered.
            val popupDelegate = parent as? PopupComponent ?: return
            webView.loadFullUrl(url)
            webView.registerMessageHandler(MessageBridge(popupDelegate, webView), NativeEvent.Members)
        }

        override fun onLayoutRequested() {
            super.onLayoutRequested()
            webView.height = height
            webView.width = width
        }

        override fun onDetachedFromWindow() {
            // Destroys the web view before the view tree detaches it.
            webView.destroy()
            super.onDetachedFromWindow()
        }

    }

    /**
     * Implemented by both list panels and called when a DelegateButton is tapped.
     */
    interface ActionDelegate {
        fun onDismiss()
    }

    class DelegateButton(context: Context) : StemView(context) {
        override var stem: Stem? = null
        /**
         * Set by the owning panel; if it is unset or the panel has been collected, a tap does
         * nothing.
         */
        var delegate: WeakReference<ActionDelegate>? = null

        private val label = ContextualView(context)

        override fun onCreateChildren() {
            stem?.data?.getString(HashedValue.symbol)?.let {
                label.onChanged(it, ModuleName.LoginModule)
            }
        }

        override fun createChildren() {
            markTransparent()

            height = 50f
            width = 305f
            label.autoSizeToTextWidth = true
            label.autoSizeToTextHeight = true
            label.textFormat = LogoutModalStyles.boldTextStyle
            appendChild(label)
        }

        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            graphics.fillRoundRect(rect, ThemeColors.storm, 2.0f)
        }

        override fun onLayoutRequested() {
            // Centres the label, e.g. height 50 and label height 20 give y = 15.
            label.y = (height - label.formatter.height) / 2
            label.x = (width - label.formatter.width) / 2
        }

        /**
         * Forwards the tap to the owning panel's onDismiss.
         */
        override var tapHandler: ((TapEvent) -> Unit)? = {
            this.delegate?.get()?.onDismiss()
        }
    }
}
