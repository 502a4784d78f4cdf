package com.calbeza.gen6.ui

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import com.calbeza.gen6.data.DataRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ViewFrameworkTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    private fun runFrames(ms: Long = 1_000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun box(h: Float) = ValidatedLayout(context).apply { width = 100f; height = h }

    @Before fun setUp() {
        ValidatedLayout.setDensityFromSystem()
        DataRegistry.validator.endFrame()
    }

    @Test
    fun treeIsLaidOutVerticallyAndTapsReachTheViewUnderTheFinger() {
        val root = LayoutContainer(context).apply { layout = verticalLayout(spacing = 5f, top = 10f) }
        root.onAttachedToParent()
        val first = box(20f)
        val second = box(30f)
        root.appendChild(first)
        root.appendChild(second)
        root.width = 100f
        runFrames(50)

        assertEquals(10f, first.y)
        assertEquals(35f, second.y)
        assertEquals(65f, root.height)
        assertEquals((35 * ValidatedLayout.density).toInt(), second.top)

        val tapped = mutableListOf<ValidatedLayout>()
        first.tapHandler = { tapped += first }
        second.tapHandler = { tapped += second }
        val at = 40 * ValidatedLayout.density
        val t = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, at, 0))
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5f, at, 0))
        assertEquals(listOf(second), tapped)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun labelSizesToItsTextAndDrawsIt() {
        val label = LabelView(context).apply {
            autoSizeToTextWidth = true
            autoSizeToTextHeight = true
            textFormat = TextStyle(Typeface.DEFAULT, 20f, ArgbColor(0xFF0000), Gravity.Left)
            text = "Hello"
        }
        label.onAttachedToParent()
        runFrames(50)
        assertTrue(label.width > 20f && label.height > 10f)
        assertEquals("Hello", label.label.text.toString())

        val bitmap = Bitmap.createBitmap(label.getWidth(), label.getHeight(), Bitmap.Config.ARGB_8888)
        label.draw(Canvas(bitmap))
        File("target/label.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        assertTrue(pixels.any { Color.red(it) > 200 && Color.green(it) < 80 && Color.alpha(it) > 200 })
    }

    @Test
    fun tweenReachesItsEndValue() {
        val seen = mutableListOf<Float>()
        var done = false
        tween({ seen += it }, { 0f }, { 100f }, duration = 0.3f) onComplete { done = true }
        runFrames()

        assertTrue(done)
        assertEquals(100f, seen.last())
        assertTrue(seen.toString(), seen.any { it > 0f && it < 100f })
    }

    private class Popup(context: Context) : ValidatedLayout(context), PopupComponent

    @Test
    fun higherPriorityPopupReplacesTheShownOneWhichReturnsAfterIt() {
        val root = object : TouchableView(context) { override var touchesBegan: () -> Unit = {} }
        root.onAttachedToParent()
        PopupManager.attachRoot(root)
        val low = Popup(context)
        val high = Popup(context)

        PopupManager.addPopup(low, priority = PopupPriority.LOW)
        runFrames()
        assertTrue(PopupManager.isPopupAdded(low))
        assertEquals(1f, low.alpha)

        PopupManager.addPopup(high, priority = PopupPriority.HIGH)
        runFrames()
        assertTrue(PopupManager.isPopupAdded(high))
        assertFalse(PopupManager.isPopupAdded(low))
        assertEquals(listOf(high), (0 until root.childCount).map { root.getChildAt(it) })

        PopupManager.removePopup(high)
        runFrames()
        assertFalse(PopupManager.isPopupAdded(high))
        assertEquals(listOf(low), (0 until root.childCount).map { root.getChildAt(it) })
    }

    @Test
    fun webViewLoadsHashThroughTheProxyAndPassesMessagesBothWays() {
        val container = WebViewContainer(context)
        container.onAttachedToParent()
        container.loadHash("/IP/B1/")
        assertEquals("http://localhost:4365/#/IP/B1/", shadowOf(container.webview).lastLoadedUrl)

        // Scripts wait while the container is suspended and run once it resumes.
        container.evaluateScript("app.refresh()")
        container.suspended = false
        runFrames(50)
        assertEquals("app.refresh()", shadowOf(container.webview).lastEvaluatedJavascript)

        val received = mutableListOf<String>()
        container.addDelegate(object : ViewEventListener {
            override fun onMessage(type: NativeEvent, message: String) { received += "${type.name}:$message" }
        })
        val handlers = shadowOf(container.webview).getJavascriptInterface("androidMessageHandlers") as AndroidMessageHandlers
        handlers.postMessage(NativeEvent.Console.eventName, "hello")
        runFrames(50)
        assertEquals(listOf("Console:hello"), received)
    }
}
