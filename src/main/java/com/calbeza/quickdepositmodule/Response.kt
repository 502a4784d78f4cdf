/*
 * Groups a result code, context id, payment token and deposit result. An omitted token gets
 * DepositId -1, while ProcessDepositResponse has no default and must be passed, possibly as null.
 */
package com.calbeza.quickdepositmodule

import com.calbeza.gen6.data.Marker

@Marker
data class Response(var ResultCode: String = "",
                     var ContextID: String = "",
                     var AsyncPaymentToken: AsyncPaymentToken = AsyncPaymentToken(),
                     var ProcessDepositResponse: ProcessDepositResponse?)
