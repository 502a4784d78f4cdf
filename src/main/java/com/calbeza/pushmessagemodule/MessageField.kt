package com.calbeza.pushmessagemodule

/**
 * Fields of an incoming message, by their position in a record
 */
enum class MessageField(val index: Int) {
    /**
     * The index is the zero-based field position after a record delimiter. find takes the first
     * match.
     */
    id(0),
    action(1),
    impactId(2),
    type(3),
    subject(4),
    expiryTime(5),
    numTemplates(6)
}
