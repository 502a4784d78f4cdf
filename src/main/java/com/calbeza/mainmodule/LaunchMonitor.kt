package com.calbeza.mainmodule

import android.os.SystemClock
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup

/**
 * Times the launch: from the start of startup (or the last reset, after a reload or a domain
 * change) to the first startup screen shown over the main screen. Each measurement is logged once.
 */
internal object LaunchMonitor {
    private var startedAt = 0L

    fun start() {
        startedAt = SystemClock.elapsedRealtime()
    }

    fun reset() {
        startedAt = SystemClock.elapsedRealtime()
    }

    fun startupShown() {
        if (startedAt == 0L) return
        InfoReporter.log(LogGroup.MODULE_LOAD_ENTRY, "Startup screen shown after ${SystemClock.elapsedRealtime() - startedAt} ms")
        startedAt = 0L
    }
}
