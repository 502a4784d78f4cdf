/*
 * Reports a responsible-gambling limit breach status to the configured domain's setlimitbreaches
 * endpoint. It sends a GET request with the status and optional breach IDs as query parameters.
 * Nothing is returned to the caller, and failures are only logged.
 */
package com.calbeza.mainmodule

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.net.HTTPLoader
import com.calbeza.gen6.net.HttpMethod
import com.calbeza.gen6.net.HttpRequest
import com.calbeza.gen6.net.QueryParams
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup

class LimitBreachSubmitter {
    fun submitBreachStatus(breachSubmission: Int, breachIDs: List<Int>) {
        HTTPLoader().apply {
            load(
                url = "${DataRegistry.config.domain.toHostWithScheme()}/greeceresponsiblegamblingapi/setlimitbreaches",
                options = HttpRequest().apply {
                    method = HttpMethod.GET
                    urlVariables = QueryParams().apply {
                        put(BREACH_STATUS_KEY, breachSubmission.toString())
                        // The IDs parameter is left out for an empty list. Otherwise it is
                        // comma-joined, so [3, 7] becomes "3,7".
                        if (breachIDs.isNotEmpty()) put(BREACH_IDS_KEY, breachIDs.joinToString(","))
                    }
                }
            )
            // Failures are only logged through InfoReporter.
            onError = { InfoReporter.log(LogGroup.GENERAL_ENTRY, "setlimitbreaches API failed: $it") }
        }
    }

    companion object {
        private const val BREACH_STATUS_KEY = "BreachStatus"
        private const val BREACH_IDS_KEY = "UserBreachInformationID"
    }
}
