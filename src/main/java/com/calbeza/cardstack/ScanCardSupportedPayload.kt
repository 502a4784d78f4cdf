package com.calbeza.cardstack

/**
 * Payload carrying whether card scanning is supported, or null if unknown.
 */
internal data class ScanCardSupportedPayload(var result: Boolean? = null)
