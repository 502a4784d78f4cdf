/*
 * Pairs each capitalization mode with the integer flag held in value.
 */
package com.calbeza.gen6.ui

enum class TextCapitalization(val value: Int) {
    CapCharacters(4096),
    CapSentences(16384),
    CapWords(8192)
}
