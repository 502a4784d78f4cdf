/*
 * Receives the reality-check result: continue when still logged in, otherwise decline.
 */
package com.calbeza.activitylimitmodule

interface RealityCheckDelegate {
    fun onContinue()
    fun onDecline()
}
