/*
 * Coordinates the activity-alert and inactivity timers with the native alert listener registry and
 * the registered delegates. applySettings sets up both timers for a logged-in user. Timer
 * callbacks register this object for native events and ask each delegate to run a script. The
 * matching NativeEvent or reality-check answer dismisses the alert in every delegate and
 * unregisters. Going inactive pauses the alert timer and cancels the inactivity timers.
 */
package com.calbeza.activitylimitmodule

import alerts.AlertCallbacks
import alerts.ListenerRegistry
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.User
import com.calbeza.gen6.data.UserChangeListener
import com.calbeza.gen6.delegate.DelegateList
import com.calbeza.gen6.delegate.Delegates
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.JsMethodRegistry
import com.calbeza.gen6.ui.NativeCallback
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.ViewEventListener
import com.calbeza.sportsbook.App

/**
 * Delegate bookkeeping goes to a DelegateList, and every callback below iterates its delegates.
 */
class ActivityLimitController : ViewEventListener, UserChangeListener, ActivityLimitView,
    ActivityAlertListener, RealityCheckDelegate, AlertCallbacks,
    Delegates<ActivityLimitDelegate> by DelegateList<ActivityLimitDelegate>() {

    companion object {
        /**
         * Built eagerly, so the user-change registration in init happens once, for this shared
         * instance.
         */
        private val instance: ActivityLimitController = ActivityLimitController()

        fun getInstance(): ActivityLimitController = instance
    }

    /**
     * Both timers are created on first use, which may be onActiveChanged before any settings are
     * applied.
     */
    private val activityTimer: ActivityAlertManager by lazy { ActivityAlertManager() }
    private val inactivityTimer: ActivityLimitManager by lazy { ActivityLimitManager() }

    init {
        DataRegistry.user.addDelegate(this)
    }

    fun applySettings(
        inactivityTime: String?,
        activityCheckTime: String?,
        activityLimitTime: String?,
        activityWarningTime: String?,
        activityAlertRepeatTime: String?,
    ) {
        // Nothing is changed when logged out, so earlier timer settings stay in place.
        if (DataRegistry.user.isLoggedIn) {
            activityTimer.listener = this
            inactivityTimer.listener = this
            // A null string becomes 0; for example, a null limit and a warning of "60" give 0 and
            // 60.
            activityTimer.limitSeconds = activityLimitTime?.toInt() ?: 0
            activityTimer.warningSeconds = activityWarningTime?.toInt() ?: 0
            val alertIntervalSeconds = activityAlertRepeatTime?.toInt()

            // Without a repeat time, the limit and warning are stored but neither timer is
            // started.
            if (alertIntervalSeconds == null) {
                ErrorReporter.trace("Account ${DataRegistry.user.userName} is missing activity alert parameters")
            } else {
                activityTimer.alertIntervalSeconds = alertIntervalSeconds
                activityTimer.checkAlert(activityCheckTime?.toInt() ?: 0)
                inactivityTimer.applyLimitMinutes(inactivityTime?.toInt() ?: 0)
            }
        }
    }

    override fun onMessage(type: NativeEvent, message: String) {
        when (type) {
            // Each dismissal tells the delegates, acts on its own timer, then drops the alert
            // registration; the user registration made in init stays.
            NativeEvent.ActivityLimitRemainLoggedIn -> {
                delegates.forEach { it.onAlertDismissed() }
                activityTimer.continueSession()
                ListenerRegistry.instance.unregister(this)
            }
            NativeEvent.ActivityLimitLoggedOut -> {
                delegates.forEach { it.onAlertDismissed() }
                activityTimer.logout()
                ListenerRegistry.instance.unregister(this)
            }
            NativeEvent.InactivityAlertRemainLoggedIn -> {
                delegates.forEach { it.onAlertDismissed() }
                inactivityTimer.start()
                ListenerRegistry.instance.unregister(this)
            }
            NativeEvent.InactivityAlertLoggedOut -> {
                delegates.forEach { it.onAlertDismissed() }
                inactivityTimer.logout()
                ListenerRegistry.instance.unregister(this)
            }
            NativeEvent.RenderMembersActivityAlert -> {
                // With no current activity the popup is skipped; the message is used as the
                // dialog's URL path.
                val activity = App.currentActivity ?: return

                val dialog = MembersRealityCheckView(activity)
                dialog.membersRealityCheckDelegate = this
                dialog.urlPath = message
                PopupManager.addPopupWithDarkwash(dialog)
            }

            else -> {
                // no-op
            }
        }
    }

    override fun showRemainingTime(formattedTime: String) {
        // Registers before the script runs, so the answer NativeEvent reaches onMessage.
        ListenerRegistry.instance.register(this)

        delegates.forEach {
            // Builds a call such as name('05:00'), with the formatted time as a quoted argument.
            it.evaluateScript(
                "${JsMethodRegistry.findMethodName(NativeCallback.ShowInactivityAlert)}('$formattedTime')"
            )
        }
    }

    override fun onTimeout() {
        ListenerRegistry.instance.register(this)

        delegates.forEach {
            it.evaluateScript("${JsMethodRegistry.findMethodName(NativeCallback.ShowRealityCheck)}()")
        }
    }

    /**
     * Unlike onDecline, this also resumes the session on the activity timer.
     */
    override fun onContinue() {
        delegates.forEach {
            ListenerRegistry.instance.unregister(this)
            it.onAlertDismissed()
        }
        activityTimer.continueSession()
    }

    override fun onDecline() {
        delegates.forEach {
            ListenerRegistry.instance.unregister(this)
            it.onAlertDismissed()
        }
        // Only marks the session as not continued; no logout call is made here.
        activityTimer.sessionContinued = false
    }


    /**
     * Unregisters before the delegates are notified.
     */
    override fun onLimitExpired() {
        ListenerRegistry.instance.unregister(this)
        delegates.forEach {
            it.onAlertDismissed()
        }
    }

    override fun onActiveChanged(user: User, active: Boolean) {
        // Only deactivation acts; becoming active again restarts nothing here.
        if (!active) {
            activityTimer.pauseAlertTimer()
            inactivityTimer.cancelTimers()
        }
    }

    fun restartInactivityTimer() {
        // Only raises the pending flag; it does not call start itself.
        inactivityTimer.limitPending = true
    }

    /**
     * Back navigation is always allowed.
     */
    override fun canNavigateBack(): Boolean = true
}
