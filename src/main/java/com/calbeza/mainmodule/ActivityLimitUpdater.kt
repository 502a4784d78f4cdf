/*
 * Pushes five activity-limit values from the SportsConfig given at construction into the
 * ActivityLimitController singleton on every call, and ignores the string it receives.
 */
package com.calbeza.mainmodule

import com.calbeza.activitylimitmodule.ActivityLimitController
import com.calbeza.gen6.data.SportsConfig

internal class ActivityLimitUpdater(private val config: SportsConfig): (String) -> Unit {
    override fun invoke(it: String) {
        val root = ActivityLimitController.getInstance()
        root.applySettings(
                config.inactivityTimeout,
                config.activityLimitTimeout,
                config.activityLimit,
                config.activityLimitLockout,
                config.activityLimitSessionLength
        )
    }
}
