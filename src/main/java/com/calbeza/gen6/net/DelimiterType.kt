/*
 * Named single-byte delimiter values for records, fields, handshake messages and messages.
 */
package com.calbeza.gen6.net

enum class DelimiterType(val rawValue: Byte) {
    RECORD_DELIM(0x01),
    FIELD_DELIM(0x02),
    HANDSHAKE_MESSAGE_DELIM(0x03),
    MESSAGE_DELIM(0x08)
}
