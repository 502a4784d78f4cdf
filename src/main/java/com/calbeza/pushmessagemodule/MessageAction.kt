/*
 * Action codes a decoded message can carry; PushMessageManager counts A and D.
 */
package com.calbeza.pushmessagemodule

enum class MessageAction {
    A,
    D,
    U
}
