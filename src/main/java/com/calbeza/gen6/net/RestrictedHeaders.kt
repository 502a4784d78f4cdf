/*
 * Header names in one array, including both Referrer and Referer spellings.
 */
package com.calbeza.gen6.net

val restrictedHeaders = arrayOf("Content-Length", "Authorization", "Connection", "Host", "Proxy-Authenticate", "Proxy-Authorization", "WWW-Authenticate", "Cookie", "Referrer", "Referer")
