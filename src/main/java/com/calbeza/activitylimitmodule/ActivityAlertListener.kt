/*
 * Single callback the alert manager fires when a session alert ends in a timeout.
 */
package com.calbeza.activitylimitmodule

interface ActivityAlertListener {
    fun onTimeout()
}
