package com.calbeza.sportsbook

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.util.StringPreferenceKey
import com.calbeza.gen6.util.UserPreferences
import java.io.File
import java.net.URL
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetwork
import standin.StandInServer

/**
 * The README's start command, not a test (its name matches none of the test patterns, so verify
 * does not run it):
 *
 *     mvn -B -o test -Dtest=StartRun [-Dstart.seconds=8] [-Dstart.png=target/start.png]
 *
 * Starts the stand-in backend, lets Robolectric start the program as Android does (the manifest's
 * Application, then the launcher activity found through the manifest's MAIN/LAUNCHER filter),
 * points the app at the stand-in through its own setting, brings the network up, runs the main
 * looper (and its clock) for a while, prints what the startup did and writes a screenshot.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartRun {

    @Test
    fun start() {
        val server = StandInServer(StandInServer.defaultDataDir()).start()
        try {
            val app = RuntimeEnvironment.getApplication()
            println("application: ${app.javaClass.name}")

            // The app's own setting: the last-domain preference (read at the next process start)
            // and the live configuration that App built from it.
            UserPreferences.putStringPref(StringPreferenceKey.LAST_DOMAIN, server.httpUrl())
            DataRegistry.config.domain = URL(server.httpUrl())
            println("backend: ${server.httpUrl()} (push port ${server.pushPort()})")

            // As the harness (startupmodule/StartupJobsTest.kt): the splash spinner's frames run as the clock
            // moves; installed outside the store.
            ShadowChoreographer.setPaused(true)
            shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, null, null)
            val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            val launcherName = app.packageManager.queryIntentActivities(launcher, 0).first().activityInfo.name
            println("launcher activity: $launcherName")
            val activityClass = Class.forName(launcherName).asSubclass(Activity::class.java)
            val activity = Robolectric.buildActivity(activityClass, launcher).setup().get()

            // The host's network comes up (Android tells the registered network callbacks).
            shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
                .forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }

            // The looper's clock moves on with the run, so the app's delays and animations play.
            val end = System.currentTimeMillis() + (System.getProperty("start.seconds") ?: "8").toLong() * 1000
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                Thread.sleep(20)
            }

            val root = activity.window.decorView
            println("views on screen:")
            printViews(root, "  ")
            println("requests the backend received:")
            server.records().forEach { println("  $it") }

            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 720, 1280)
            val bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val png = File(System.getProperty("start.png") ?: "target/start.png")
            png.parentFile?.mkdirs()
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${png.absolutePath}")
        } finally {
            server.stop()
        }
    }

    private fun printViews(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val text = (view as? LabelView)?.text?.let { " \"$it\"" } ?: ""
        if (view.javaClass.name.startsWith("com.calbeza")) println("$indent${view.javaClass.simpleName}$text")
        if (view is ViewGroup) {
            val next = if (view.javaClass.name.startsWith("com.calbeza")) "$indent  " else indent
            for (i in 0 until view.childCount) printViews(view.getChildAt(i), next)
        }
    }
}
