/*
 * Exception thrown when a request line or header line cannot be parsed.
 */
package com.calbeza.gen6.net

class ParseException2(message: String) : Exception(message)
