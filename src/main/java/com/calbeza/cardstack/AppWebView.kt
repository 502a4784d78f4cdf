/*
 * Hosts page content with a footer, sends some URLs out to other apps or to the navigator, shows
 * statement downloads inline as an image, and answers camera and file-picker requests from pages.
 * createChildren puts the intercepting client, the download listener and the chrome client on the
 * inner webview before the base class builds its children. A statement download goes through
 * DownloadManager, and a receiver then draws every PDF page into one tall bitmap and shows it in a
 * new zoomable webview added to this container. The file chooser keeps the page's callback in a
 * companion field, where the companion accessors can reach it.
 */
package com.calbeza.cardstack

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.calbeza.gen6.ui.toPixels
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.ScrollWebView
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WebViewContainer
import com.calbeza.mainmodule.FooterWebViewHost
import com.calbeza.sportsbook.AppDelegate
import com.calbeza.sportsbook.PermissionType
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.net.URISyntaxException

class AppWebView(context:Context):WebViewContainer(context), FooterWebViewHost {
    /**
     * Setting a non-null footer attaches it before the field is stored; setting null only clears
     * the field and detaches nothing here.
     */
    override var footer: ValidatedLayout? = null
        set(value){
            if (value != null){
                attachFooter(value)
            }
            field = value
        }
    override var footerHeight: Float = 0f
    override var oldWebviewHeight: Int = 0
    override var screenResized: Boolean = false
    override var customUserAgent: String = ""
    /**
     * Created once per container, so createChildren always hands the same instance to the inner
     * webview.
     */
    private val chromeClient = FileChooserChromeClient(context)

    companion object {
        // These are matched with contains, so a scheme may appear anywhere in the URL, not only at
        // its start.
        private val externalSchemes = listOf<String>("bankid:///", "intent:")
    }

    /**
     * Returns true when the load is handled here and must not go on in the webview; otherwise the
     * base class decides.
     */
    override fun onUrlLoading(urlString:String, isMainFrame:Boolean):Boolean {
        for (scheme in externalSchemes){
            if (urlString.contains(scheme)){
                //open external apps from within the webview
                var intent: Intent
                // A URL that cannot be parsed as an intent is swallowed: returning true stops the
                // load without opening anything.
                intent = try { Intent.parseUri(urlString, Intent.URI_INTENT_SCHEME) } catch (e: URISyntaxException) { return true }
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                // With component and selector cleared and the browsable category added, the parsed
                // intent cannot name a specific activity, so only apps accepting browsable links
                // can receive it.
                intent.component = null
                intent.selector = null
                try {
                    context.startActivity(intent.apply {
                        // NEW_TASK lets the activity start from a context that need not be an
                        // activity.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    })
                } catch (e: ActivityNotFoundException) {
                    // If no app handles the intent and the URL has no package=, nothing opens, but
                    // true is still returned below.
                    var packageName = ""
                    if (urlString.contains("package=")) {
                        packageName = urlString.split("package=")[1].split(";")[0]
                        context.startActivity(Intent(Intent.ACTION_VIEW).apply {
                            // Opens the store's details page for that package in place of the
                            // missing app.
                            data = Uri.parse("http://play.google.com/store/apps/details?id=<package_name>".replace("<package_name>", packageName))
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        })
                        ErrorReporter.trace(
                            "Failed to open custom domain or load appstore link - package name not in URL string. " +
                                    "URL string: ", urlString
                        )
                    }
                }
                return true
            }
        }
        if (urlString.contains("state=")){
            if (urlString.contains("state=True")) {
                // Only the part before the first ? is checked, so .../completehopper?state=True
                // navigates while .../other?next=completehopper&state=True does not.
                if (urlString.split("?").get(0).contains("members/services/notifications/completehopper")) {
                    Navigator.navigateTo(urlString)
                    return true
                }
            }
        }
        return super.onUrlLoading(urlString,isMainFrame)
    }

    /**
     * Forwards to the FooterWebViewHost implementation by naming it with super<...>.
     */
    override fun footerHeightChanged(hasFooter: Boolean) {
        super<FooterWebViewHost>.footerHeightChanged(hasFooter)
    }

    override fun refreshLayout() {
        super<FooterWebViewHost>.refreshLayout()
    }

    override fun createOnDrawCallback(): () -> Unit {
        return super<FooterWebViewHost>.createOnDrawCallback()
    }

    /**
     * Each height change refreshes the footer layout right after the base value is stored, so the
     * layout sees the new height.
     */
    override var height: Float
        get() = super.height
        set(value) { super.height = value; super<FooterWebViewHost>.refreshLayout() }

    override fun createChildren() {
        // The client gets this container as its callbacks delegate.
        webviewClient = InterceptingWebViewClient(this)
        webview.setDownloadListener(DownloadStarter(context, this))
        webview.setWebChromeClient(chromeClient)
        super.createChildren()
    }

    class DownloadStarter(val context:Context, val webview: WebViewContainer):DownloadListener {
        override fun onDownloadStart(
            url: String?,
            userAgent: String?,
            contentDisposition: String?,
            mimetype: String?,
            contentLength: Long
        ) {
            // Any non-null URL without statement in it is ignored.
            if (url != null) {
                if (!url.contains("statement")) {
                    return
                }
            }
            var dm: DownloadManager
            var request = DownloadManager.Request(Uri.parse(url)).apply {
                // Every statement is saved under one fixed file name in this app's external files
                // directory, in a subfolder named after the download cache path.
                setDestinationInExternalFilesDir(context, Environment.getDownloadCacheDirectory().path, "ExampleActivityStatement.pdf")
                // Sends the cookies stored for localhost, so the request carries the same cookies
                // as the webview's localhost pages.
                addRequestHeader("cookie", CookieManager.getInstance().getCookie("localhost"))
                setAllowedOverRoaming(true)
                setAllowedOverMetered(true)
                setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
            }
            dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // The enqueue id is the only link between this request and the completion broadcast
            // the receiver waits for.
            val referenceId = dm.enqueue(request)
            context.registerReceiver(PdfDownloadReceiver(dm, referenceId, webview), IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        }

        /**
         * One receiver is registered per download; it ignores broadcasts for other ids and
         * unregisters itself on the first matching one, even when that download failed.
         */
        class PdfDownloadReceiver(private val downloadManager:DownloadManager, private val downloadId:Long, private val webview:WebViewContainer):BroadcastReceiver(){
            override fun onReceive(context:Context?, intent:Intent?) {
                if (intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) != downloadId) {
                    return
                }
                context?.unregisterReceiver(this)
                // Reads the status from the first row of a query filtered to this id; an empty
                // cursor counts as failure.
                val succeeded = downloadManager.query(DownloadManager.Query().setFilterById(downloadId)).use { cursor ->
                    cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL
                }
                if (!succeeded) {
                    return
                }
                var renderer = PdfRenderer(downloadManager.openDownloadedFile(downloadId))
                // Height is the container height in pixels times the page count, e.g. a 600-unit
                // container with 3 pages gives 3 × toPixels(600) pixels, one slot per page.
                val outputBitmap = Bitmap.createBitmap(ValidatedLayout.toPixels(webview.width.toFloat()).toInt(), (ValidatedLayout.toPixels(webview.height.toFloat()) * renderer.pageCount).toInt(), Bitmap.Config.ARGB_8888)
                var canvas = Canvas(outputBitmap)
                for (i in 0..renderer.pageCount-1){
                    // Each page is rendered, scaled to fill a fresh container-sized bitmap, then
                    // drawn at y = i × page height in the tall bitmap.
                    val intermediateBitmap = Bitmap.createBitmap(ValidatedLayout.toPixels(webview.width.toFloat()).toInt(), ValidatedLayout.toPixels(webview.height.toFloat()).toInt(), Bitmap.Config.ARGB_8888)
                    val page = renderer.openPage(i)
                    page.render(intermediateBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    canvas.drawBitmap(intermediateBitmap, 0f, ValidatedLayout.toPixels(webview.height.toFloat()) * i, null)
                    // The renderer allows one open page at a time, so each page is closed before
                    // the next is opened.
                    page.close()
                }
                renderer.close()
                var baos = ByteArrayOutputStream()
                // The bitmap is PNG-compressed, then base64-encoded so it can be embedded as a
                // data URI in the HTML below.
                outputBitmap.compress(Bitmap.CompressFormat.PNG, 10, baos)
                val imageBytes = baos.toByteArray()
                val encodedImage = Base64.encodeToString(imageBytes, Base64.DEFAULT)
                // A context is needed only to build the new view, so it is checked after the
                // rendering work.
                if (context == null){
                    return
                }
                var newWebview = ScrollWebView(context).apply {
                    settings.setSupportZoom(true)
                    settings.setBuiltInZoomControls(true)
                    settings.setDisplayZoomControls(false)
                }
                // Laid out at the container's pixel size before it is added to the container
                // itself.
                newWebview!!.layout(0,0, ValidatedLayout.toPixels(webview.width.toFloat()).toInt(), ValidatedLayout.toPixels(webview.height.toFloat()).toInt())
                webview.addView(newWebview)
                webview.webview.removeAllViews()
                // loadData with no encoding reads its data as URL-encoded, so the base64 text is
                // URL-encoded; the img width is capped at the container width.
                newWebview.loadData("<head><title>Example</title></head><img style=\"max-width:" + webview.width + "px;\" src=\"data:image/jpeg;base64," + URLEncoder.encode(encodedImage, "UTF-8") + "\" />", "text/html;", null)
            }
        }
    }

    /**
     * Passes page requests for the camera and for picking files on to the hosting app.
     */
    class FileChooserChromeClient(val context: Context): WebChromeClient() {
        companion object {
            /**
             * Holds the callback of the latest file chooser; being in the companion, it is shared
             * by all instances.
             */
            @JvmField var filePathCallback:ValueCallback<Array<Uri>>? = null
            /**
             * Request code sent with the pick intent so the activity result can be matched to it.
             */
            const val FILE_CHOOSER_REQUEST_CODE = 2001
            fun getFilePathCallback():ValueCallback<Array<Uri>>? {
                return filePathCallback
            }
            fun setFilePathCallback(callback: ValueCallback<Array<Uri>>?){
                filePathCallback = callback
            }
        }
        override fun onPermissionRequest(request: PermissionRequest?) {
            // Without any camera, every request is denied; with one, only requests that include
            // video capture are handled, and others get no answer here.
            if (context.packageManager.hasSystemFeature("android.hardware.camera.any")) {
                if (request != null && request.resources?.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) == true) {
                    // Grants all requested resources or denies based on the first result only; an
                    // empty result or any other code leaves the request unanswered.
                    AppDelegate.requestPermissions(context, PermissionType.CAMERA) { results ->
                        if (results.isNotEmpty()) {
                            when (results[0]) {
                                PackageManager.PERMISSION_GRANTED -> {
                                    request.grant(request.resources)
                                }
                                PackageManager.PERMISSION_DENIED -> {
                                    request.deny()
                                }
                            }
                        }
                    }
                }
            } else {
                request?.deny()
            }
        }

        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ):Boolean {
            // Replaces any earlier stored callback without invoking it.
            FileChooserChromeClient.filePathCallback = filePathCallback
            // Always opens the image picker whatever fileChooserParams ask for; the cast throws
            // unless the context is an AppDelegate.
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            (context as AppDelegate).startActivityForResult(intent, FileChooserChromeClient.FILE_CHOOSER_REQUEST_CODE)
            return true
        }
    }
}
