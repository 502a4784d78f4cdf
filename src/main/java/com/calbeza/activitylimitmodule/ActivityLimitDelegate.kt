/*
 * Receives alert dismissals and script calls that ActivityLimitController sends to each delegate.
 */
package com.calbeza.activitylimitmodule

interface ActivityLimitDelegate {
    fun onAlertDismissed()

    fun evaluateScript(method: String)
}
