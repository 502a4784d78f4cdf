/*
 * Holds a deposit result's title, description and code, each an empty string unless set.
 */
package com.calbeza.quickdepositmodule

import com.calbeza.gen6.data.Marker

@Marker
data class ProcessDepositResponse(var ResultTitle: String = "",
                                   var ResultDescription: String = "",
                                   var ResultCode: String = "")
