/*
 * Carries a deposit id, which is -1 when none is given.
 */
package com.calbeza.quickdepositmodule

import com.calbeza.gen6.data.Marker

@Marker
data class AsyncPaymentToken(var DepositId: Int = -1)
