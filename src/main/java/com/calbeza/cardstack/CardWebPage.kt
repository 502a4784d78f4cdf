package com.calbeza.cardstack

import android.content.Context
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.ui.JsMethodRegistry
import com.calbeza.gen6.ui.NativeCallback
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.ViewEventListener
import com.calbeza.gen6.ui.WebViewContainer
import kotlin.reflect.KClass

/**
 * A [ValidatedLayout] that hosts a [WebViewContainer] for a card page.
 *
 * Shows a loading bar until the page whose URL fragment contains [targetUrl] has rendered.
 */
open class CardWebPage(context: Context) : ValidatedLayout(context), ViewEventListener {

	/** The web view that displays the page content. */
	open var webview: WebViewContainer? = null

	/** The loading-bar overlay. */
	open var loadingBar: LoadingBar? = null

	/** Margin sent to the page once it has rendered. */
	open var baseline: Number? = null

	/** Text the URL fragment must contain before the page is revealed. */
	open var targetUrl: String = ""

	final override fun onData(type: NativeEvent, data: ByteArray) {
		if (type == NativeEvent.PageRenderEnd) revealIfTargetReached()
	}

	private fun revealIfTargetReached() {
		// Only the text between the first and second "#" is tested. A URL without "#" gives one
		// part and leaves the loading bar showing.
		val currentParts = webview?.currentURL?.split("#") ?: emptyList()
		if (currentParts.size > 1 && currentParts[1].contains(targetUrl)) {
			hideLoadingBar()
			webview?.addDelegate(this)
			// A null baseline sends 0, so a baseline of 12 produces a call like "name(12)".
			webview?.evaluateScript("${JsMethodRegistry.findMethodName(NativeCallback.SetMargin)}(${baseline ?: 0})", null)
			// Scrolling is enabled and the view detached on a later validation pass, not inside
			// the render callback.
			DataRegistry.validator.invokeLater {
				webview?.allowScrolling = true
				detach()
			}
		}
	}

	/**
	 * Creates a [LoadingBar] of [loadingBarType] and adds it to this view.
	 * @param webview the web view being loaded
	 * @param loadingBarType KClass of the loading bar component to instantiate
	 */
	fun showLoadingBar(webview: WebViewContainer, loadingBarType: KClass<LoadingBar> = LoadingBar::class) {
		// The first declared constructor must take a single Context, or this call throws.
		val bar = loadingBarType.constructors.first().call(context)
		loadingBar = bar
		bar.apply {
			width = this@CardWebPage.width
			// The bar sits in the bottom 50 units of this view and is kept out of layout.
			y = (this@CardWebPage.height - 50f)
			includeInLayout = false
			this.webview = webview
		}
		appendChild(bar)

		DataRegistry.dataSource?.editBetsModule?.isVisible = true
	}

	/** Cancels the loading bar. */
	open fun hideLoadingBar() {
		loadingBar?.cancelLoading()
	}

	/**
	 * Sets the URL this page is navigating to.
	 * @param targetUrl target URL
	 */
	fun setTargetURL(targetUrl: String) {
		this.targetUrl = targetUrl
	}
}
