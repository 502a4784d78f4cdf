/*
 * Receives the limit's end time for display and the expiry notice.
 */
package com.calbeza.activitylimitmodule

interface ActivityLimitView {
    fun showRemainingTime(time: String)
    fun onLimitExpired()
}
