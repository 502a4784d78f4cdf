/*
 * Reports success only when message is exactly OK; any other message gives errorCode 1.
 */
package com.calbeza.twiliomodule

data class TwilioBaseResponse(val message: String = "OK") {

    val isOk: Boolean = message == "OK"
    val errorCode: Int = if(isOk) 0 else 1
}
