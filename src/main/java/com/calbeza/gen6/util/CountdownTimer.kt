/*
 * Counts down milliseconds on a java.util.Timer that ticks at most once a second, recomputing
 * remaining from a wall-clock end time set by start. Callbacks run on the Timer's thread. On
 * expiry the delegates and onTick are notified, and a repeating timer restarts.
 */
package com.calbeza.gen6.util

import com.calbeza.gen6.delegate.DelegateList
import com.calbeza.gen6.delegate.Delegates
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

class CountdownTimer(time : Int, private val repeats : Boolean = false) : Delegates<ResponseListener> by DelegateList<ResponseListener>() {

    val isRunning : Boolean get() = running
    val isRepeats : Boolean get() = repeats
    private var timerTask: TimerTask? = null
    private var timer: Timer? = null
    private var endTime : Calendar? = null
    private var running = false
    /**
     * The tick period is the duration capped at 1000 ms, so 500 gives 500 and 5000 gives 1000. A
     * time of 0 or less gives a period that scheduleAtFixedRate rejects.
     */
    private var period: Long = if (time > 1000) 1000 else time.toLong()

    var tickCount = 0
        private set

    var onTick : ((CountdownTimer) -> Unit)? = null

    var onFinish : ((CountdownTimer) -> Unit)? = null

    var remaining : Int = time

    private val initialTime = time

    fun start() {
        running = true
        // The end time comes from remaining, so calling start after stop resumes with whatever the
        // last tick left.
        endTime = Calendar.getInstance().apply { add(Calendar.MILLISECOND, remaining) }
        // The old task and timer are cancelled first, so repeated start calls leave only one timer
        // ticking.
        timerTask?.cancel()
        val task = object : TimerTask() {
            override fun run() {
                tick()
            }
        }
        timer?.cancel()
        timer = Timer().apply { scheduleAtFixedRate(task, period, period) }
        timerTask = task
    }

    fun stop() {
        timerTask?.cancel()
        timer?.cancel()
        running= false
    }

    private fun tick() {
        val et = endTime ?: return
        remaining = (et.timeInMillis - Calendar.getInstance().timeInMillis).toInt()
        onFinish?.invoke(this)
        // Under a second left: reschedule so the next tick lands on the end time.
        if (remaining in 1..999 && period >= 1000) {
            period = remaining.toLong()
            timerTask?.cancel()
            val task = object : TimerTask() {
                override fun run() {
                    tick()
                }
            }
            timer?.cancel()
            timer = Timer().apply { scheduleAtFixedRate(task, period, period) }
            timerTask = task
        }
        if(remaining <= 0)  handleExpiry()

    }

    private fun handleExpiry(){
        if(repeats) {
            remaining = initialTime
            tickCount++
            if(remaining > 1000) period = 1000
            start()
        }
        else stop()
        // Delegates fire after stop or restart, so a finished one-shot timer reads isRunning as
        // false inside its callbacks.
        notifyDelegates()
    }

    fun reset() {
        stop()
        remaining = initialTime
    }

    fun notifyDelegates() {
        for (delegate in delegates) {
            delegate.onResponse(this)
        }
        onTick?.invoke(this)
    }
}
