/*
 * Single-byte markers for no encoding and for encrypted, compressed or Base64 encoding.
 */
package com.calbeza.gen6.net

enum class EncodingType(val rawValue: Byte) {
    NONE_ENCODING(0x00),
    ENCRYPTED_ENCODING(0x11),
    COMPRESSED_ENCODING(0x12),
    BASE64_ENCODING(0x13)
}
