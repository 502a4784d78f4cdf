package com.calbeza.gen6.net

import java.nio.charset.Charset

private const val CR: Byte = 13
private const val LF: Byte = 10

internal class LineReader(val buffer: ByteArray, val length: Int) {
    private var position = 0
    /**
     * Bytes not yet consumed; length 10 at position 4 leaves 6.
     */
    val remaining: Int get() = length - position

    /*
        A line is ended by either a single CR, or a CR followed immediately by a LF
     */
    fun readLine(): String? {
        // quick look-ahead to see if the line is empty
        if(position + 1 < length && buffer[position] == CR && buffer[position + 1] == LF) {
            // Null marks a blank CRLF line, which keeps it apart from text lines.
            position += 2
            return null
        }

        // not an empty line; find the end of the line
        var offset = position
        var result = ""
        while(offset < length) {
            // A CR ends a line whether or not an LF follows.
            if(buffer[offset] == CR) {
                // we have a CR; either a single CR, or CRLF
                if(position < offset) {
                    // as we have some characters in this line, convert the buffer segment to string
                    result = String(buffer.copyOfRange(position, offset), Charset.forName("UTF-8"))

                    // now update position
                    position = offset + 1

                    // peek ahead for the optional LF
                    if (position < length && buffer[position] == LF)
                        // Consume the LF of a CRLF so the next read starts on the following line.
                        ++position

                    break
                }
            }
            ++offset
        }

        if(result.isEmpty() && position < offset) {
            // we fell off the edge of the buffer
            result = String(buffer.copyOfRange(position, offset), Charset.forName("UTF-8"))
            position = offset
        }

        return result
    }
}
