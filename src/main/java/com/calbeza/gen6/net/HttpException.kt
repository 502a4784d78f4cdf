/*
 * Exception for failed HTTP reads; handleRequest catches it and closes the socket without logging.
 */
package com.calbeza.gen6.net

class HttpException(message: String) : Exception(message)
