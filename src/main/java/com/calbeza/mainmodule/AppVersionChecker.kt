/*
 * Checks periodically whether the server reports a newer Android build than the installed one and,
 * if so, asks the delegate to refresh the page. On construction it parses the local version into
 * numeric parts, logs the launched version and store-install flag, and starts a repeating timer
 * whose ticks call checkForUpdate. Each check loads a version string through one shared
 * HTTPLoader, and the byte callback compares it part by part with the local parts. A newer store
 * version triggers onPageRefresh and stops the timer, so later checks stop.
 */
package com.calbeza.mainmodule

import com.calbeza.gen6.net.HTTPLoader
import com.calbeza.gen6.net.HttpRequest
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.net.UserAgent
import com.calbeza.gen6.util.BlobKey
import com.calbeza.gen6.util.CountdownTimer
import com.calbeza.gen6.util.CounterLogger
import com.calbeza.sportsbook.App

class AppVersionChecker(private val delegate: PageRefreshListener) {
    private var appVersion = "8.0.2.331-us"
    private var installedFromStore = "No"
    private var versionParts: List<String> = arrayListOf()
    private val client = HTTPLoader()
    /**
     * Declared before the init block, so this timer is created and started before versionParts is
     * filled in; each tick issues a fresh version request.
     */
    private var refreshTimer = CountdownTimer(1800000, true).apply {
        onTick = {
            checkForUpdate()
        }
        start()
    }

    init {
        val buildVersionAndClient = "8.0.2.331-us".split("-")
        if (buildVersionAndClient.size == 2) {

            // Here versionParts becomes ["8", "0", "2", "331"]; without exactly one dash it stays
            // empty.
            versionParts = buildVersionAndClient[0]
                    .split(".")
        }
        if (App.isInstalledFromPlayStore()) {
            installedFromStore = "Yes"
        }
        CounterLogger.logJson(BlobKey.AppInfo, """{"${BlobKey.AppLaunchedVersion.value}" : "$appVersion" , "${BlobKey.InstalledFromGooglePlayStore.value}" : "$installedFromStore"}""")

    }

    /**
     * Reassigns the shared client's onBytes on every call, so only the latest handler receives the
     * response.
     */
    fun checkForUpdate() {
        client.onBytes = {
            val storeVersionParts = String(it).split(".")
            val majorStore = storeVersionParts[0].toIntOrNull() ?: 0
            val minorStore = storeVersionParts.getOrNull(1)?.toIntOrNull() ?: 0
            val patchStore = if (storeVersionParts.size > 2) storeVersionParts[2].toIntOrNull() ?: 0 else 0
            val buildStore = if (storeVersionParts.size > 3) storeVersionParts[3].toIntOrNull() ?: 0 else 0
            var isLess = true

            if (versionParts.size >= 4) {
                // Non-numeric parts count as 0, matching how the store parts are parsed above.
                val major = versionParts[0].toIntOrNull() ?: 0
                val minor = versionParts[1].toIntOrNull() ?: 0
                val patch = versionParts[2].toIntOrNull() ?: 0
                val build = if (versionParts.size > 3) versionParts[3].toIntOrNull() ?: 0 else 0
                isLess = (major < majorStore || (minor < minorStore && major == majorStore) || (patch < patchStore && minor == minorStore && major == majorStore) || (build < buildStore && patch == patchStore && minor == minorStore && major == majorStore))
            }
            if (isLess) {
                // Also reached when versionParts has fewer than four entries, because isLess then
                // keeps its default of true.
                delegate.onPageRefresh()
                refreshTimer.stop()
            }
        }
        val split = appVersion.split("-")
        // The "-us" suffix yields path "-us"; a "row" suffix or an unexpected format yields an
        // empty path.
        val path = if (split.size != 2 || split[1] == "row") "" else "-${split[1]}"
        DataRegistry.run {
            // The current time in the query makes each URL distinct, and cid carries the user id.
            val url = config.domain.toHostWithScheme() + "/appconfigapi/gen6$path/android/1/version/?time=${System.currentTimeMillis()}&cid=${user.userId}"
            client.load(url, HttpRequest())
        }
    }

}
