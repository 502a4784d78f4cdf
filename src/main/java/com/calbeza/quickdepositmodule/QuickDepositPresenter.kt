/*
 * Sends a quick deposit request to the backend and reports the outcome to a DepositCallback.
 * processQuickDeposit posts the amount and CV2, and loaderComplete parses each reply. While a
 * reply carries a pending deposit id, loaderComplete schedules another query two seconds later,
 * whose reply comes back through loaderComplete again. A reply without an id ends polling with
 * onDepositFailed, onSecureRetryRequired or onDepositCompleted. Transport errors and parse
 * failures both go to onDepositFailed.
 */
package com.calbeza.quickdepositmodule

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.net.ContentType
import com.calbeza.gen6.net.HTTPLoader
import com.calbeza.gen6.net.HttpMethod
import com.calbeza.gen6.net.HttpRequest
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.google.gson.Gson
import java.util.Timer
import java.util.TimerTask

class QuickDepositPresenter(var delegate: DepositCallback) {

    companion object {
        /**
         * Sentinel id treated the same as a missing id, ending the polling.
         */
        const val NO_DEPOSIT_ID = -1
    }

    private fun loaderComplete(bytes: ByteArray) {
        try {
            // Bytes are decoded with the platform default charset.
            val json = String(bytes)
            val mosResponse: DepositMosResponse = Gson().fromJson(json, DepositMosResponse::class.java)
            val depositId = mosResponse.Response?.AsyncPaymentToken?.DepositId
            // Any other id means the payment is still pending, so the same id is queried again.
            if (depositId != null && depositId != NO_DEPOSIT_ID) {
                val httpRequest = HttpRequest().apply {
                    method = HttpMethod.POST
                    contentType = ContentType.TEXT_JSON
                    data = "{\"DepositId\":\"$depositId\"}"
                }
                // Wait 2 seconds before querying backend again
                val timer = Timer()
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        // Cancelling the timer inside its own task stops it after this single run;
                        // each poll creates a fresh Timer.
                        timer.cancel()
                        val httpLoader = HTTPLoader()
                        httpLoader.onBytes = { this@QuickDepositPresenter.loaderComplete(it) }
                        httpLoader.onError = { this@QuickDepositPresenter.loaderError(it) }
                        httpLoader.load("${DataRegistry.config.domain.toHostWithScheme()}/moswrapperapi/querypayment", httpRequest)
                    }
                }, 2000)
                InfoReporter.log(LogGroup.QUICK_DEPOSIT_ENTRY, "Polling for Quick Deposit")
            } else {
                // Terminal reply: a missing ProcessDepositResponse counts as failure.
                val processDepositResponse = mosResponse.Response?.ProcessDepositResponse
                if (processDepositResponse == null) {
                    delegate.onDepositFailed()
                    return
                }
                if (processDepositResponse.ResultCode == "Failed") {
                    InfoReporter.log(LogGroup.QUICK_DEPOSIT_ENTRY, "Quick Deposit Failed ${processDepositResponse.ResultDescription}")
                    delegate.onDepositFailed()
                } else if (processDepositResponse.ResultCode == "SecureRetry") {
                    InfoReporter.log(LogGroup.QUICK_DEPOSIT_ENTRY, "Quick Deposit secure retry required")
                    delegate.onSecureRetryRequired()
                }
                else {
                    InfoReporter.log(LogGroup.QUICK_DEPOSIT_ENTRY, "Quick Deposit Completed")
                    delegate.onDepositCompleted()
                }
            }
        } catch (ex: Exception) {
            delegate.onDepositFailed()
            ErrorReporter.trace("Failed to decode MOS response - $ex")
        }
    }

    private fun loaderError(error: String) {
        InfoReporter.log(LogGroup.QUICK_DEPOSIT_ENTRY, "Quick Deposit Failed $error")
        delegate.onDepositFailed()
    }

    fun processQuickDeposit(amount: Double, cv2: String) {
        val httpRequest = HttpRequest().apply {
            method = HttpMethod.POST
            contentType = ContentType.TEXT_JSON
            // CV2 is written as an escaped JSON string
            data = "{\"Transaction\":{\"CV2\":${Gson().toJson(cv2)},\"Amount\":$amount},\"Context\":{\"SiteUrl\":" +
                    "\"${DataRegistry.config.domain.toHostWithScheme()}\",\"TransactionSourceType\":\"8\"}}"
        }

        val httpLoader = HTTPLoader()
        httpLoader.onBytes = { this.loaderComplete(it) }
        httpLoader.onError = { this.loaderError(it) }
        httpLoader.load("${DataRegistry.config.domain.toHostWithScheme()}/moswrapperapi/processquickdepositasync", httpRequest)
    }
}
