package com.calbeza.gen6.util

/**
 * Declares no members, so an instance carries no state or behaviour.
 */
class EmptyUtil {
}
