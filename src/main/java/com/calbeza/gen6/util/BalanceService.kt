/*
 * Keeps the logged-in user's balance fields current, by push or by pull. A config update on the
 * push-balance key picks the mode: "1" sends a getBalance command through the request handler, and
 * anything else fetches the pull endpoint over HTTP. Push replies come in through onRawMessage and
 * pull replies through onData. Both go to parseBalance, which fills the fields and notifies every
 * delegate for a complete payload, or switches push off on a poisoned one. The shared pushActive
 * flag is set by onUpdate, cleared by parseBalance, and read by refresh and both send methods.
 */
package com.calbeza.gen6.util

import com.calbeza.gen6.config.UpdateDelegate
import com.calbeza.gen6.cookies.CookieRepository
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.DataDelegate
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.delegate.DelegateList
import com.calbeza.gen6.delegate.Delegates
import com.calbeza.gen6.net.DataListener
import com.calbeza.gen6.net.DelimiterType
import com.calbeza.gen6.net.HTTPLoader
import com.calbeza.gen6.net.HttpRequest
import com.calbeza.gen6.net.QueryParams
import com.calbeza.gen6.net.TransportMessage
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup

class BalanceService: UpdateDelegate, DataListener, DataDelegate, BalanceData, Delegates<BalanceDelegate> {

    override var balance: String? = null
        private set

    override var available: String? = null
        private set
    override var pending: String? = null
        private set

    override var bonus: String? = null
        private set

    override var exposure: String? = null
        private set

    override var credit: String? = null
        private set

    override var withdrawable: String? = null
        private set

    override var openBets: String? = null
        private set

    override var settled: String? = null
        private set

    override var extra: String? = null
        private set

    /**
     * Set before any check in parseBalance, so it also keeps incomplete and poisoned payloads.
     */
    override var rawBalance: String = ""
        private set

    /**
     * True only after a config update set the push key to "1" and no poisoned payload has arrived
     * since; it gates every push send.
     */
    private var pushActive = false

    private val delegateList = DelegateList<BalanceDelegate>()

    /**
     * Replaced by each pull request, and the loader routes its result to onData or onError.
     */
    private var pullClient: HTTPLoader? = null

    val isPushActive: Boolean get() = pushActive

    /**
     * When configHolder is null, no config updates arrive, so push stays off and refresh always
     * falls back to pull.
     */
    init {
        DataRegistry.configHolder?.addDelegate(HashedValue.pushBalanceKey(), this)
        DataRegistry.requestHandler.addDelegate(this)
    }

    /**
     * Sends nothing unless the user is logged in, push is on and a session cookie exists.
     */
    private fun sendGetBalance() {
        if (!DataRegistry.user.isLoggedIn || !pushActive)
            return

        val sessionId = CookieRepository.getInstance().getSessionIdCookie() ?: return

        val sessionIdBytes = sessionId.toByteArray(Charsets.UTF_8)

        val balanceCommandBytes = BalanceCommands.balanceCommand
        val sptbkCommandBytes = BalanceCommands.sptbkCommand

        // <command> RECORD_DELIM <session id> FIELD_DELIM SPTBK
        val command = ByteArray(
            balanceCommandBytes.size + 1 +
                    sessionIdBytes.size + 1 +
                    sptbkCommandBytes.size
        )

        // With session id "ab" the array is 10+1+2+1+5 = 19 bytes; index advances past each piece
        // so the delimiters land between them and the last copy ends at the array's end.
        var index = 0

        System.arraycopy(balanceCommandBytes, 0, command, index, balanceCommandBytes.size)
        index += balanceCommandBytes.size

        command[index++] = DelimiterType.RECORD_DELIM.rawValue

        System.arraycopy(sessionIdBytes, 0, command, index, sessionIdBytes.size)
        index += sessionIdBytes.size

        command[index++] = DelimiterType.FIELD_DELIM.rawValue

        System.arraycopy(sptbkCommandBytes, 0, command, index, sptbkCommandBytes.size)

        // A failed send is only traced, with no retry.
        try {
            val commandStr = String(command, Charsets.UTF_8)

            DataRegistry.requestHandler.sendMessage("command", commandStr)
        } catch (e: Exception) {
            ErrorReporter.trace("Failed to call push balance")
        }
    }

    /**
     * Sends getBalance and then refresh, the second framed the same way as the first; without a
     * session cookie neither goes out.
     */
    private fun sendRefresh() {
        if (!DataRegistry.user.isLoggedIn || !pushActive)
            return

        sendGetBalance()

        val sessionId = CookieRepository.getInstance().getSessionIdCookie() ?: return

        val sessionIdBytes = sessionId.toByteArray(Charsets.UTF_8)

        val balanceCommandBytes = BalanceCommands.refreshCommand
        val sptbkBytes = BalanceCommands.sptbkCommand

        val command = ByteArray(
            balanceCommandBytes.size + 1 + sessionIdBytes.size + 1 + sptbkBytes.size
        )

        var index = 0

        System.arraycopy(balanceCommandBytes, 0, command, index, balanceCommandBytes.size)
        index += balanceCommandBytes.size

        command[index++] = DelimiterType.RECORD_DELIM.rawValue

        System.arraycopy(sessionIdBytes, 0, command, index, sessionIdBytes.size)
        index += sessionIdBytes.size

        command[index++] = DelimiterType.FIELD_DELIM.rawValue

        System.arraycopy(sptbkBytes, 0, command, index, sptbkBytes.size)

        try {
            val commandStr = String(command, Charsets.UTF_8)
            DataRegistry.requestHandler.sendMessage("command", commandStr)
        } catch (e: Exception) {
            ErrorReporter.trace("Failed to call push balance")
        }
    }

    // Balance fields arrive '$'-separated; an empty second field marks a poisoned balance.
    private fun parseBalance(payload: String) {
        rawBalance = payload

        val split = payload.split("$")

        // Field 0 is not used; a non-empty field 1 marks a real balance, e.g. "X$10$8$..." with
        // ten fields sets balance to "10.00".
        if (split.size > 1 && split[1].isNotEmpty()) {

            // Fewer than ten fields change no amount, notify no delegate and leave pushActive as
            // it is.
            if (split.size < 10) {
                ErrorReporter.trace("Incomplete balance payload")
                return
            }

            balance = split[1].formatAmount()
            available = split[2].formatAmount()
            pending = split[3].formatAmount()
            bonus = split[4].formatAmount()
            exposure = split[5].formatAmount()
            credit = split[6].formatAmount()
            withdrawable = split[7].formatAmount()
            openBets = split[8].formatAmount()
            settled = split[9].formatAmount()

            // An eleventh field is kept unformatted; with any other field count, extra keeps its
            // previous value.
            if (split.size == 11) extra = split[10]

            for (d in delegates) {
                d.onBalanceChanged(this)
            }
        } else {
            // A single-field payload (including an empty one) or an empty second field switches
            // push off, so refresh goes to pull until a config update turns push back on.
            pushActive = false

            CounterLogger.increment(CounterKey.PoisonBalance)
        }
    }

    /**
     * Any value other than "1", a missing key included, selects pull and starts a pull request at
     * once.
     */
    override fun onUpdate(stem: Stem, updateData: AttributeSet) {
        pushActive = updateData.getString(HashedValue.pushBalanceKey()) == "1"

        if (pushActive) sendGetBalance() else requestPull()
    }

    /**
     * Unparseable text becomes "0.00", and "12.5" becomes "12.50"; String.format uses the default
     * locale, so the separator may be a comma.
     */
    private fun String.formatAmount(): String {
        val value = this.toDoubleOrNull() ?: 0.0
        return String.format("%.2f", value)
    }

    /**
     * The rn query value is the current time in milliseconds, so each request URL differs.
     */
    private fun requestPull() {
        if (!DataRegistry.user.isLoggedIn) return

        val request = HttpRequest().apply {
            urlVariables = QueryParams().apply {
                put("rn", System.currentTimeMillis().toString())
            }
        }

        pullClient = HTTPLoader().apply {
            listener = this@BalanceService
            load("${DataRegistry.config.domain.toHostWithScheme()}/balancedataapi/pullbalance", request)
        }
    }

    override fun onRawMessage(message: TransportMessage) {
        val m = String(message.payload, Charsets.UTF_8)

        InfoReporter.log(LogGroup.PUSH_MESSAGE_CONNECTION_ENTRY, "Push balance received -> $m")

        // A payload starting with 'D' triggers a fresh getBalance instead of parsing; anything
        // else goes to parseBalance.
        if (m.isNotEmpty() && m[0] == 'D') sendGetBalance() else parseBalance(m)
    }

    /**
     * Push balance data is handled in onRawMessage; this callback does nothing.
     */
    override fun onPushMessage(message: TransportMessage) {}

    /**
     * Pull bodies take the same parsing path as push payloads, with no 'D' check.
     */
    override fun onData(data: ByteArray) {
        val m = String(data, Charsets.UTF_8)

        InfoReporter.log(LogGroup.PUSH_MESSAGE_CONNECTION_ENTRY, "Pull balance received -> $m")
        
        parseBalance(m)
    }

    /**
     * Fields keep their previous values and no retry is made.
     */
    override fun onError(error: String) {
        ErrorReporter.trace("Unable to hit pull balance endpoint -> $error")
    }

    /**
     * Picks the pull request or the push refresh command from the current pushActive flag.
     */
    override fun refresh() {
        if (!DataRegistry.user.isLoggedIn) return

        if (!pushActive) requestPull() else sendRefresh()
    }

    /**
     * parseBalance notifies the list this getter returns, so delegates added or removed here take
     * effect on the next parsed payload.
     */
    override val delegates: ArrayList<BalanceDelegate> get() = delegateList.delegates
    override fun removeDelegate(delegate: BalanceDelegate) = delegateList.removeDelegate(delegate)
    override fun addDelegate(delegate: BalanceDelegate) = delegateList.addDelegate(delegate)
}
