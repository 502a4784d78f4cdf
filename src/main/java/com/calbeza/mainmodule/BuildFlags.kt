/*
 * Holds the compile-time DEBUG constant, which is set to false here.
 */
package com.calbeza.mainmodule

object BuildFlags {
    const val DEBUG = false
}
