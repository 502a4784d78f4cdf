/*
 * One decoded push message, whose fields PushMessageReceiver fills by record position. All fields
 * default to null, and action stays null unless its text is A, D or U.
 */
package com.calbeza.pushmessagemodule

data class PushMessage (
    var messageId: String? = null,
    var action: MessageAction? = null,
    var impactId: String? = null,
    var messageType: String? = null,
    var subject: String? = null,
    var expiryTime: String? = null,
    var template: String? = null
) {
    override fun toString() =
        "Message(messageId=$messageId, action=$action, impactId=$impactId, messageType=$messageType, subject=$subject" +
                ", expiryTime=$expiryTime, template=$template)"
}
