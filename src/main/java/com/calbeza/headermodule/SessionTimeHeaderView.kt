/*
 * Text view showing a label from the HeaderModule, followed, while the user is logged in, by the
 * elapsed session time as [HH:]MM:SS. createChildren registers with the user registry and calls
 * onActiveChanged at once. That method starts or stops a CountdownTimer, sets baseSeconds and
 * subscribes to the chosen label key; the registry then delivers its value to onValueChanged as
 * prefixText. Timer ticks and prefix changes call markNeedsCreate, and onCreateChildren rebuilds
 * the text and restyles it when the stem's highlight attribute changed. onDetachStem stops the
 * timer and unregisters.
 */
package com.calbeza.headermodule

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.data.User
import com.calbeza.gen6.data.UserChangeListener
import com.calbeza.gen6.ui.FitTextView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.util.CountdownTimer
import com.calbeza.gen6.util.ModuleName
import com.calbeza.gen6.util.ObserverRegistry
import com.calbeza.gen6.util.ResponseListener
import com.calbeza.gen6.util.ValueObserver
import java.util.Date

class SessionTimeHeaderView(context: Context) : FitTextView(context), ValueObserver, ResponseListener,
    StemAware, UserChangeListener {

    companion object {

        private val regularStyle by lazy {
            TextStyle(Typeface.DEFAULT, 10f, ThemeColors.onyx, Gravity.Natural)
        }

        private val altRegularStyle by lazy {
            TextStyle(Typeface.DEFAULT, 10f, ThemeColors.smoke, Gravity.Natural)
        }
    }

    /**
     * Seconds the session already had when the timer started (sessionDuration minus 1); 0 while
     * logged out.
     */
    private var baseSeconds = 0

    private var prefixText = ""

    /**
     * Starts true so the first create pass picks a style.
     */
    private var textFormatDirty : Boolean = true

    /**
     * Wall-clock start of the running timer; null when no timer runs.
     */
    private var startTime: Date? = null

    private var sessionTimer: CountdownTimer? = null

    override var stem : Stem? = null
        set(value) {
            if(field == value) return

            field?.removeDelegate(this)

            field = value

            value?.addDelegate(this)
        }

    override fun onAttributesSet(stem: Stem, updateData: AttributeSet) {

        // Any non-null highlight value marks the style for re-evaluation; the actual choice
        // happens in onCreateChildren.
        if(updateData.getString(HashedValue.highlight)!=null) {
            textFormatDirty=true
            markNeedsCreate()
        }

    }

    override fun onCreateChildren() {

        // While logged out only the prefix is shown, with no time.
        text = if(DataRegistry.user.isLoggedIn)
            "$prefixText ${formatSessionTime()}"
        else
            prefixText

        if(textFormatDirty) {

            // "1" selects the onyx style; any other value or a missing stem selects smoke.
            textFormat = if(stem?.data?.getString(HashedValue.highlight) == "1")
                regularStyle
            else
                altRegularStyle

            textFormatDirty = false

        }

        super.onCreateChildren()

    }

    override fun onActiveChanged(user: User, level: Boolean) {

        // The branch follows DataRegistry.user.isLoggedIn; the string it yields, empty when the
        // stem has no data, is the key observed in the HeaderModule registry.
        onChanged(if (DataRegistry.user.isLoggedIn) {
            startTimer()
            baseSeconds = (user.sessionDuration-1).toInt()
            stem?.data?.let { HashedValue.loggedInLabel(it) }?:""
        } else {
            stopTimer()
            baseSeconds = 0
            stem?.data?.getString(HashedValue.loggedOutLabel)?:""
        }, ModuleName.HeaderModule)

        // Both this view and its parent are marked, so the parent re-measures as the text length
        // changes.
        markLayoutDirty()

        (parent as? ValidatedLayout)?.markLayoutDirty()

    }

    override fun createChildren() {

        super.createChildren()

        autoSizeToTextHeight = true

        autoSizeToTextWidth = true

        DataRegistry.user.addDelegate(this)

        // Applies the current login state right away, so the timer and label are correct before
        // any user change arrives.
        onActiveChanged(DataRegistry.user,DataRegistry.user.isLoggedIn)

    }

    override fun onChanged(key: String, moduleName: ModuleName) {
        ObserverRegistry.forModule(moduleName).observe(key,this)
    }

    override fun onChangedWithTransform(key: String, moduleName: ModuleName, transformBy: Function1<String, String>) {
        ObserverRegistry.forModule(moduleName).observe(key,this,transformBy)
    }

    override fun onValueChanged(newValue: String) {
        // An equal value is ignored to avoid a needless rebuild.
        if(newValue!=prefixText) {
            prefixText=newValue
            markNeedsCreate()
        }
    }
    private fun stopTimer() {
        sessionTimer?.stop()
        sessionTimer = null
        // With startTime null, getSessionTime falls back to the timer's tick count alone.
        startTime = null
    }

    // Larger of the timer's count and the wall-clock seconds since start, plus the seconds the session already had
    private fun getSessionTime(): Long {
        val time = sessionTimer?.tickCount?.toLong()?:0L
        // Example: tickCount 5, started 8 s ago (integer division by 1000), baseSeconds 119,
        // giving max(5, 8) + 119 = 127.
        return if (startTime == null) time + baseSeconds else Math.max(time, (Date().time - (startTime?.time?:0L)).div(1000L)) + baseSeconds
    }

    private fun formatSessionTime(): String {

        val sessionTime = getSessionTime()

        // Example: 3725 gives 1 h, 2 min, 5 s and "01:02:05"; 127 gives "02:07", because the hours
        // part is omitted when it is zero.
        val hours = sessionTime / 3600

        val minutes = (sessionTime % 3600) / 60

        val seconds = sessionTime % 60

        return (if (hours == 0L) "" else String.format("%02d:", hours))+String.format("%02d:", minutes)+ String.format("%02d", seconds)

    }

    private fun startTimer() {

        val timer = CountdownTimer(1000, true)

        timer.addDelegate(this)

        // Recorded with the timer so getSessionTime can measure wall-clock time as well as ticks.
        startTime = Date()

        timer.start()

        sessionTimer = timer

    }

    override fun onResponse(timer: CountdownTimer) {
        // Each tick rebuilds the text so the shown time advances.
        markNeedsCreate()
    }

    override fun onDetachStem() {
        // Stops ticking and removes the user delegate added in createChildren.
        stopTimer()
        DataRegistry.user.removeDelegate(this)
    }


}
