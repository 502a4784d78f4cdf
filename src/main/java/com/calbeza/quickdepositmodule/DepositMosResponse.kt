/*
 * Wraps a Success string and a nested Response, either of which may be null.
 */
package com.calbeza.quickdepositmodule

import com.calbeza.gen6.data.Marker

@Marker
data class DepositMosResponse(var Success: String?,
                              var Response: Response?)
