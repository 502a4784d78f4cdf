/*
 * Declares a single text output whose write may throw IOException.
 */
package app.nordevio

import java.io.IOException

interface TextSink {
    @Throws(IOException::class)
    fun write(text: String)
}
