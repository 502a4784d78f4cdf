package com.calbeza.gen6.ui

/**
 * Truncation
 *
 * Text Truncation modes.
 *
 */
enum class TextTruncation {
    TruncateHead,
    TruncateTail,
    TruncateMiddle,
    WrapWord
}
