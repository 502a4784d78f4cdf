/*
 * Shows responsible-gambling limit breach dialogues for a logged-in user when breaches are
 * required. On setup it fetches the pending breach list and starts one countdown per breach, timed
 * from server time to the breach date. When a timer fires it creates the breach on the server and
 * then fetches dialogue data. A stem subscription under tag also triggers that fetch whenever its
 * state attribute is "1". Dialogues are queued by payload, and only one is shown at a time;
 * closing one reports status 3 and shows the next, while removing the stem detaches the view,
 * unsubscribes and stops all timers.
 */
package com.calbeza.mainmodule

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.DataDelegate
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.data.SubscribeFlags
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.net.HTTPLoader
import com.calbeza.gen6.net.HttpMethod
import com.calbeza.gen6.net.HttpRequest
import com.calbeza.gen6.net.QueryParams
import com.calbeza.gen6.net.TransportMessage
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.util.CountdownTimer
import com.calbeza.sportsbook.App
import com.google.gson.Gson

class ResponsibleGamblingBreaches(val context: Context, rootView: ValidatedLayout, breachesRequired: Boolean?): DialogueDelegate, DataDelegate, StemAware {
    private val lazyView by lazy { FullWidthLayoutView(context) }
    /**
     * A mutableMapOf keeps insertion order, so the next dialogue shown after a close is the oldest
     * one still queued.
     */
    private var dialogues = mutableMapOf<DialogueUIPayload, DialogueView>()
    override var stem: Stem? = null
        set(value) {
            // Moves the delegate registration from the old stem to the new one, so callbacks come
            // from only the current stem.
            field?.removeDelegate(this)
            value?.addDelegate(this)
            field = value
        }
    private var timers: ArrayList<CountdownTimer> = arrayListOf()

    /**
     * Non-null while a dialogue is on screen; new payloads wait in dialogues until it is closed.
     */
    private var activeDialogue: DialogueView? = null

    private var breachTracker = LimitBreachSubmitter()

    private var rootView: ValidatedLayout? = null

    init {
        // With null or false nothing is attached or requested, and rootView stays null.
        if (breachesRequired == true) {
            this.rootView = rootView
            lazyView.height = rootView.height
            rootView.appendChild(lazyView)
            DataRegistry.run {
                // Logged-out users get the empty overlay view but no requests, subscription or
                // timers.
                if (user.isLoggedIn) {
                    val http = HTTPLoader()
                    http.onBytes = {
                        val breaches = Gson().fromJson(String(it), Breaches::class.java)
                        scheduleBreaches(breaches.breaches)
                    }
                    http.onError = BreachesFailureLogger
                    http.load(config.domain.toHostWithScheme() + "/greeceresponsiblegamblingapi/getlimitqueuebreachdetails", HttpRequest())
                    requestHandler.addDelegate(this@ResponsibleGamblingBreaches)
                    requestHandler.subscribe(tag) {
                        stemStore.getStem(tag)?.run {
                            this@ResponsibleGamblingBreaches.stem = this

                            // The stem's state can already be "1" when the subscription resolves,
                            // so this covers the case that onInfo would miss.
                            if (data.getString(HashedValue.stateKey()) == "1") {
                                fetchBreachViewData()
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onInfo(info: AttributeSet) {
        // Reacts only to info for this class's tag whose state is "1"; all other info is ignored.
        if (info.getString(HashedValue.stemKey()) == tag && info.getString(HashedValue.stateKey()) == "1") {
            fetchBreachViewData()
        }
    }

    override fun onStemRemoved(stem: Stem) {
        this.stem = null
        lazyView.detach()
        DataRegistry.requestHandler.removeDelegate(this)
        // Unsubscribes with NO_GRACE_PERIOD, and cancelTimers stops pending breaches from firing
        // after teardown.
        DataRegistry.requestHandler.unsubscribe(tag, SubscribeFlags.NO_GRACE_PERIOD)
        cancelTimers()
    }

    private fun cancelTimers() {
        timers.forEach {it.stop() }
        // Replaces the list rather than clearing it, so stopped timers are no longer referenced.
        timers = arrayListOf()
    }

    private fun createLimitBreach(breachType: Int? = null) {
        val http = HTTPLoader()
        http.onBytes = {
            fetchBreachViewData()
        }
        http.onError = CreateLimitBreachFailureLogger
        val request = HttpRequest().apply {
            // Without a breachType no BreachType query parameter is sent.
            breachType?.let {
                urlVariables = QueryParams().apply {
                    put("BreachType", breachType.toString())
                }
            }
        }
        request.method = HttpMethod.GET
        // A successful response body is not read; it only triggers a fresh view-data fetch that
        // may show a dialogue.
        http.load(DataRegistry.config.domain.toHostWithScheme() + "/greeceresponsiblegamblingapi/createlimitbreach", request)
    }

    private fun fetchBreachViewData() {
        val http = HTTPLoader()
        http.onBytes = {
            showDialogueFromPayload(it)
        }
        http.onError = SpendLimitViewDataFailureLogger
        val request = HttpRequest().apply {
            urlVariables = QueryParams().apply {
                put("SetBreachesSeen", "0")
            }
        }
        http.load(DataRegistry.config.domain.toHostWithScheme() + "/greeceresponsiblegamblingapi/getlimitbreachesviewdata", request)
    }

    /**
     * Rescheduling replaces all existing timers, so a repeat breach list does not double-fire.
     */
    private fun scheduleBreaches(breaches: ArrayList<Breaches.Breach>) {
        if (timers.isNotEmpty())
            cancelTimers()
        breaches.forEach { breach ->
            DataRegistry.util.serverTime?.time?.run {
                breach.breachDate?.time?.let { it.minus(this) }?.let {
                    // The delay is breachDate minus server time; toInt wraps values outside the
                    // Int range.
                    CountdownTimer(it.toInt()).apply {
                        start()
                        onTick = {
                            createLimitBreach(breach.breachTypeId)
                        }
                        this@ResponsibleGamblingBreaches.timers.add(this)
                    }
                }
            }
        }
    }

    private fun showDialogueFromPayload(payload: ByteArray) {
        val dialoguePayload = Gson().fromJson(String(payload), DialogueUIPayload::class.java)
        // A payload equal to one already queued or shown is dropped, which prevents the same
        // dialogue from appearing twice.
        if (!dialogues.keys.contains(dialoguePayload)) {
            val dialogue = DialogueView(context).apply {
                delegate = this@ResponsibleGamblingBreaches
                this.payload = dialoguePayload
            }
            dialogues[dialoguePayload] = dialogue
            if (activeDialogue == null) {
                showDialogue(dialogue)
            }
        }
    }

    private fun showDialogue(dialogue: DialogueView) {
        activeDialogue = dialogue
        // The dialogue is excluded from layout, and its vertical position is set by
        // DialogueOffsetSetter through the App observer.
        dialogue.includeInLayout = false
        lazyView.appendChild(dialogue)
        App.addObserver(dialogue, updater = DialogueOffsetSetter(dialogue))
        dialogue.payload?.let {
            // status 2 is reported when a dialogue is shown
            breachTracker.submitBreachStatus(2, it.breaches.mapNotNull { it.userBreachInformationId }.toList())
        }
    }

    override fun onRawMessage(message: TransportMessage) {
    }

    override fun onPushMessage(message: TransportMessage) {
    }

    override fun onAttributesSet(stem: Stem, updateData: AttributeSet) {
    }

    override fun onDialogueClosed(dialogue: DialogueView) {
        dialogue.payload?.let {
            dialogues.remove(it)
            // Dismissal is posted to the main looper, so the next dialogue is shown before this
            // one collapses.
            Handler(Looper.getMainLooper()).post { dismissDialogue(dialogue) }
            activeDialogue = null
            // status 3 is reported when a dialogue is closed
            breachTracker.submitBreachStatus(3, it.breaches.mapNotNull { it.userBreachInformationId }.toList())
            // Picks the oldest remaining payload; if the closed dialogue had no payload, nothing
            // here runs and activeDialogue stays set.
            dialogues.values.firstOrNull()?.let {
                showDialogue(it)
            }
        }
    }

    override fun onStemAdded(stem: Stem, insertStem: Stem) {
    }

    private fun dismissDialogue(dialogue: DialogueView) {
        dialogue.collapseAndClose()
    }

    companion object {
        /**
         * Acts both as the subscription key and as the stem key that onInfo matches.
         */
        var tag = "__udub"
    }

    private object CreateLimitBreachFailureLogger: (String) -> Unit {
        override fun invoke(p1: String) {
            InfoReporter.log(LogGroup.GENERAL_ENTRY, "CreateLimitBreach API failed: $p1")
        }
    }

    private object SpendLimitViewDataFailureLogger: (String) -> Unit {
        override fun invoke(p1: String) {
            InfoReporter.log(LogGroup.GENERAL_ENTRY, "getSpendLimitViewData API failed: $p1")
        }
    }

    private object BreachesFailureLogger: (String) -> Unit {
        override fun invoke(p1: String) {
            InfoReporter.log(LogGroup.GENERAL_ENTRY, "Get Limit Breaches API failed: $p1")
        }
    }

    /**
     * Places the dialogue 50 below the current topInset each time App notifies this observer.
     */
    private class DialogueOffsetSetter(private val dialogue: DialogueView): (App.Companion) -> Unit {
        override fun invoke(p1: App.Companion) {
            dialogue.y = p1.topInset + 50
        }
    }
}
