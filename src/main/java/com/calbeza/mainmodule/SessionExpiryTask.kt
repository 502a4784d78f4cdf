/*
 * A timer task that compares the current time with the deadline in the Calendar. Once the deadline
 * has passed, it cancels and clears the screen's session timer, logs the event, and runs
 * SessionReloadAction two seconds later.
 */
package com.calbeza.mainmodule

import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.gen6.ui.after
import java.util.Calendar
import java.util.TimerTask

class SessionExpiryTask(
    private val calendar: Calendar,
    private val mainScreen: MainScreen
) : TimerTask() {
    override fun run() {
        // Before the deadline, a run does nothing, so expiry is only noticed if the task is
        // scheduled repeatedly.
        if (System.currentTimeMillis() >= calendar.timeInMillis) {
            mainScreen.sessionTimerTask?.cancel()
            mainScreen.sessionTimerTask = null
            InfoReporter.log(LogGroup.SESSION_ENTRY, "Session expiry hit, reloading in 2 seconds")
            after(2.0f, SessionReloadAction(mainScreen))
        }
    }
}
