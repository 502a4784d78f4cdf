/*
 * Holds process-wide app state in a singleton reached through the companion, which `init` fills
 * before `onCreate` runs. Screen size, insets and dark mode are pushed in by
 * `updateDisplayMetrics` and `updateDarkMode`, then read back through companion getters that fall
 * back to zero or false without an instance. Views register update callbacks by nest level, and
 * `notifyObservers` replays them on the validator's deferred queue. `onCreate` installs crash
 * capture, loads the stored domain into `DataRegistry.config`, and memory-trim callbacks free
 * pooled bitmaps and log heap figures.
 */
package com.calbeza.sportsbook

import android.app.Application
import android.content.res.Configuration
import android.content.res.Resources
import android.text.TextUtils
import android.util.DisplayMetrics
import androidx.appcompat.app.AppCompatActivity
import com.calbeza.appsflyermodule.AppsFlyerTracker
import com.calbeza.gen6.config.FeatureConfig
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.net.HTTPLoader
import com.calbeza.gen6.net.HttpRequest
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.toPixels
import com.calbeza.gen6.util.BoolPreferenceKey
import com.calbeza.gen6.util.CounterKey
import com.calbeza.gen6.util.CounterLogger
import com.calbeza.gen6.util.ReportBuilder
import com.calbeza.gen6.util.StringPreferenceKey
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.gen6.validation.Nestable
import java.lang.ref.WeakReference
import java.net.URL
import kotlin.math.pow
import kotlin.math.sqrt

class App : Application() {

    private var widthDp = 0f
    private val displayMetrics: DisplayMetrics by lazy { Resources.getSystem().displayMetrics }

    private var heightDp = 0f
    private var topInset = 0f
    private var leftInset = 0f
    private var bottomInset = 0f
    private var rightInset = 0f
    private var darkMode = false

    companion object {

        /**
         * Holds the observer weakly so registration does not keep a view alive; `notifyObservers`
         * drops entries once the referent is collected.
         */
        data class WeakObserver(
            var observer: WeakReference<Nestable?>?,
            var updater: (Companion) -> Unit,
            var name: String
        )

        /**
         * Outer key is the observer's nest level and inner key is its hash code plus mark, so one
         * observer can hold several callbacks under different marks.
         */
        private val observers = mutableMapOf<Int?, MutableMap<String, WeakObserver>>()
        private var sInstance: App? = null

        private var deviceType: DeviceType? = null
        /**
         * Computes once and caches, so later size changes never alter the result. Width uses
         * `usableWidth` and both sides divide by `xdpi`; with no instance the divisor is 1.
         * Example: 3 by 4 inches gives a 5 inch diagonal, a PHONE; 6 by 8 gives 10, a TABLET; a
         * zero size gives UNKNOWN.
         */
        fun detectDeviceType(): DeviceType {
            var type = deviceType
            if (type == null) {
                val widthInches = ValidatedLayout.toPixels(usableWidth) / (sInstance?.displayMetrics?.xdpi ?: 1f)
                val heightInches = ValidatedLayout.toPixels(heightDp) / (sInstance?.displayMetrics?.xdpi ?: 1f)
                // Screen diagonal in inches
                val diagonal = sqrt(widthInches.pow(2) + heightInches.pow(2))
                type = if (diagonal <= 0f) DeviceType.UNKNOWN
                    else if (diagonal >= 7.0) DeviceType.TABLET
                    else DeviceType.PHONE
                deviceType = type
            }
            return type
        }

        val isDarkMode get() = sInstance?.darkMode?: false
        /**
         * On a successful callback with a non-empty sublink, the sublink becomes `domain` and a
         * request registers it with the members host; failures are only traced.
         */
        fun initAppsFlyer() {
            sInstance?.apply {
                AppsFlyerTracker.start(this) { success, sublink ->
                    if (success && sublink != null && sublink.isNotEmpty()) {
                        domain = sublink
                        val customLoader = HTTPLoader()
                        customLoader.onError = { response ->
                            ErrorReporter.trace("Affiliate registration failed. Members DefaultAff.aspx threw", response)
                        }
                        // `replace` swaps every case-sensitive "www" in the configured host for
                        // "members".
                        customLoader.load("${DataRegistry.config.domain.toHostWithScheme().replace("www", "members", false)}/Members/Helpers/DefaultAff.aspx?affiliate=$sublink", HttpRequest())
                    }
                }
            }
        }

        /**
         * Writes the result to preferences on every call, but returns false without writing when
         * there is no application context.
         */
        fun isInstalledFromPlayStore(): Boolean {
            val pStoreNames = listOf("com.android.vending", "com.google.android.feedback")
            val context = sInstance?.applicationContext ?: return false
            var installer: String?
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                val source = context.packageManager.getInstallSourceInfo(context.packageName)
                installer = source.installingPackageName
            } else {
                @Suppress("DEPRECATION")
                installer = context.packageManager.getInstallerPackageName(context.packageName)
            }

            val installedFromStore = installer != null && pStoreNames.any { string -> installer.equals(string) }
            UserPreferences.putBooleanPref(BoolPreferenceKey.INSTALLED_FROM_PLAY_STORE, installedFromStore)

            return installedFromStore
        }

        val leftInset get() = sInstance?.leftInset?: 0f
        val rightInset get() = sInstance?.rightInset?: 0f
        val topInset get() = sInstance?.topInset?: 0f
        val bottomInset get() = sInstance?.bottomInset?: 0f

        var currentActivity: AppCompatActivity? = null
        val applicationContext get() = sInstance?.applicationContext
        /**
         * A positive left inset gives a 38.5 header height, otherwise zero.
         */
        val headerHeight get() = if (leftInset > 0f) 38.5f else 0f

        val heightDp get() = sInstance?.heightDp?: 0f
        val screenWidth get() = sInstance?.widthDp?: 0f

        var domain = ""
        /**
         * Subtracts the bottom inset from the width, e.g. 800 dp wide with a 48 dp bottom inset
         * gives 752.
         */
        val usableWidth get() = (sInstance?.widthDp?: 0f) - (sInstance?.bottomInset?: 0f)

        /**
         * Takes pixels and stores dp by dividing each value by the layout density; does nothing
         * before the instance exists.
         */
        fun updateDisplayMetrics(width: Int, height: Int, topInset: Float, leftInset: Float, bottomInset: Float, rightInset: Float) {
            sInstance?.widthDp = width / ValidatedLayout.density
            sInstance?.heightDp = height / ValidatedLayout.density
            sInstance?.topInset = topInset / ValidatedLayout.density
            sInstance?.leftInset = leftInset / ValidatedLayout.density
            sInstance?.bottomInset = bottomInset / ValidatedLayout.density
            sInstance?.rightInset = rightInset / ValidatedLayout.density
        }

        fun updateDarkMode(configuration: Int) {
            // The infix `and` binds tighter than `==`, so only the night bits of the UI mode are
            // compared; NIGHT_NO or UNDEFINED gives false.
            sInstance?.darkMode = configuration and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        }

        /**
         * The mark must match the one used in `addObserver`, since it forms part of the key.
         */
        fun removeObserver(observer: Nestable, mark: String = "") {
            observers[observer.nestLevel]?.remove("${observer.hashCode()}$mark")
        }

        /**
         * The updater always runs once at once; it is stored only when an observer is given, and
         * reusing the same observer and mark replaces the earlier entry.
         */
        fun addObserver(observer: Nestable? = null, mark: String = "", updater: (Companion) -> Unit) {
            if (observer != null) {
                if (observers[observer.nestLevel] == null) observers[observer.nestLevel] = mutableMapOf()
                observers[observer.nestLevel]?.set(
                    "${observer.hashCode()}$mark",
                    WeakObserver(WeakReference(observer), updater, observer.toString())
                )
            }
            updater.invoke(this)
        }

        fun notifyObservers() {
            // Drop observers whose referent has been collected
            DataRegistry.validator.invokeLater { observers.keys.toList().forEach { level ->
                observers[level]?.entries?.iterator()?.run {
                    while (hasNext()) {
                        next().run {
                            if (value.observer?.get() == null) {
                                remove()
                            }
                        }
                    }
                }
            }}
            // Levels are snapshotted now, in the map's insertion order, so a level first added
            // after this call is not updated in this round.
            val levels = observers.keys.toList()
            // Queued after the pruning task; each stored updater receives the companion.
            DataRegistry.validator.invokeLater { levels.forEach { level ->
                observers[level]?.forEach {
                    it.value.updater.invoke(this)
                }
            }}
        }

        private fun countObservers() : Int {
            var total = 0
            observers.forEach {
                total += it.value.keys.size
            }
            return total
        }

    }

    /**
     * Saves a text report to preferences and sends a trace; the installed handler then passes the
     * exception on to the previous default handler.
     */
    private fun handleUncaughtException(thread: Thread, e: Throwable) {
        // Ignore exceptions raised while the runtime is shutting down
        if (e.message?.contains("Thread starting during runtime shutdown") == true) return
        e.printStackTrace()
        val stackTrace = TextUtils.join(System.lineSeparator(), e.stackTrace)
        val buffer = StringBuilder()
        buffer.append("Error Message: ").append(e.message)
        buffer.append(" -> ").append(e.cause)
        buffer.append(System.lineSeparator())
        buffer.append(stackTrace)
        buffer.append(System.lineSeparator())
        buffer.append(thread.name)
        buffer.append(System.lineSeparator())
        buffer.append(ReportBuilder.separator)

        UserPreferences.putStringPref(StringPreferenceKey.CRASH_CALL_STACK, buffer.toString())
        ErrorReporter.trace("Uncaught Exception -> ${e.message} -> ${e.cause}", stackTrace = e.stackTrace)
    }

    /**
     * Divides byte counts by 1048576 to get whole megabytes, e.g. a 268435456 byte heap reports
     * 256.
     */
    private fun logMemoryWarning(warningLevel: String) {
        ValidatedLayout.BitmapPool.emptyPool()
        CounterLogger.increment(CounterKey.MemoryWarningBackground)

        val rt = Runtime.getRuntime()
        val maxHeap = rt.maxMemory() / 1048576
        val usedMem = ((rt.totalMemory() - rt.freeMemory()) / 1048576)
        val freeMem = maxHeap - usedMem

        InfoReporter.log(LogGroup.USER_ACTION_ENTRY, "Memory warning $warningLevel -> Heap: $maxHeap Used: $usedMem Free: $freeMem")
    }

    /**
     * Always empties the pool and bumps the counter, but logs heap figures only when `force` is
     * true, which only RUNNING_CRITICAL passes.
     */
    private fun logForegroundMemoryWarning(warningLevel: String, force: Boolean? = false) {
        ValidatedLayout.BitmapPool.emptyPool()
        CounterLogger.increment(CounterKey.MemoryWarningForeground)

        if (force != true) return

        val rt = Runtime.getRuntime()
        val maxHeap = rt.maxMemory() / 1048576
        val usedMem = ((rt.totalMemory() - rt.freeMemory()) / 1048576)
        val freeMem = maxHeap - usedMem

        InfoReporter.log(LogGroup.USER_ACTION_ENTRY, "Memory warning $warningLevel -> Heap: $maxHeap Used: $usedMem Free: $freeMem")
    }

    override fun onCreate() {
        // Installed first so that crashes during the rest of start-up are captured too.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t: Thread, e: Throwable ->
            handleUncaughtException(t, e)
            defaultHandler?.uncaughtException(t, e)
        }

        // Preferences must be initialized before the stored domain is read below.
        UserPreferences.initialize(this)
        val lastDomain = UserPreferences.getStringPref(StringPreferenceKey.LAST_DOMAIN)
        // A null or empty stored domain falls back to the built-in default.
        val domain = if (lastDomain.isNullOrEmpty()) "https://www.nj.operator.example" else UserPreferences.getStringPref(StringPreferenceKey.LAST_DOMAIN)

        DataRegistry.config = FeatureConfig(
            null,
            URL(domain),
            apiLocation = "/SportsBook.API/Web",
            connectionDetails = arrayListOf(),
            privateConnectionDetails = arrayListOf())
        super.onCreate()
    }

    init {
        sInstance = this
    }

    override fun onTrimMemory(level: Int) {
        // Trim levels not listed here only reach the superclass.
        when(level){
            TRIM_MEMORY_RUNNING_MODERATE -> logForegroundMemoryWarning("RUNNING_MODERATE")
            TRIM_MEMORY_RUNNING_LOW -> logForegroundMemoryWarning("RUNNING_LOW")
            TRIM_MEMORY_RUNNING_CRITICAL -> logForegroundMemoryWarning("RUNNING_CRITICAL", true)
            TRIM_MEMORY_BACKGROUND -> logMemoryWarning("TRIM_BACKGROUND")
            TRIM_MEMORY_MODERATE -> logMemoryWarning("TRIM_MODERATE")
            TRIM_MEMORY_COMPLETE -> logMemoryWarning("TRIM_COMPLETE")
        }
        super.onTrimMemory(level)
    }
}
