package com.calbeza.gen6.data

import com.calbeza.gen6.net.HTTPLoader
import com.calbeza.gen6.net.HttpRequest
import com.calbeza.gen6.net.UserAgent
import com.calbeza.gen6.reporting.ErrorReporter
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

/**
 * Holds the custom urls returned from the customurls endpoint and the stores waiting for them
 */
internal class CustomUrlRegistry {
    /**
     * The custom url manager that handles all requests to and responses from the customurls endpoint
     */
    companion object CustomUrlManager {
        /**
         * Companion state is shared by every caller in the process.
         */
        private var isFetching = false
        private var delegates: MutableList<PageDataStore> = ArrayList()
        private var customUrls: ArrayList<SubscriptionData> = ArrayList()

        /**
         * Fetches the custom urls, unless a fetch is already running
         */
        fun fetchCustomUrls() {
            // Repeat calls are ignored until parseResponse clears the flag.
            if (isFetching) return
            isFetching = true
            // A debugProvider of exactly two "-" parts gives a suffix unless the second part is
            // "row": "x-qa" gives "-qa", while "x" and "x-row" give "".
            val debug =
                UserAgent.debugUserAgent.split("-").let { if (it.size == 2 && it[1] != "row") "-${it[1]}" else "" }
            HTTPLoader().apply {
                load("${DataRegistry.config.domain.toHostWithScheme()}/appconfigapi/gen6$debug/android/1/customurls/", HttpRequest())
                onBytes = CustomUrlResponseHandler
            }
        }

        /**
         * Matches the topic [pagedata] to a custom url
         * @param pagedata the topic for a pagedatastore
         * @return the first custom url whose page data is contained in [pagedata], or null if there is none
         */
        fun matchUrl(pagedata: String): SubscriptionData? {
            // Matching is substring containment, and the earliest entry wins.
            for (n0 in customUrls) {
                val pageData = n0.pageData
                if (pageData != null && pagedata.contains(pageData)) {
                    return n0
                }
            }
            return null
        }

        /**
         * Hands [delegate] its custom url at once when no fetch is running and one matches,
         * else keeps [delegate] in [delegates] to get it when the endpoint returns
         */
        fun register(delegate: PageDataStore) {
            // Immediate delivery happens only when no fetch is running and a match exists.
            // Otherwise the store waits for the next response, even when no fetch is running.
            if (!isFetching && matchUrl(delegate.pageData) != null) {
                delegate.addListener(matchUrl(delegate.pageData))
            } else {
                delegates.add(delegate)
            }
        }

        /**
         * Removes [delegate] from [delegates]
         */
        fun unregister(delegate: PageDataStore) {
            delegates.remove(delegate)
        }

        /**
         * ByteArray handler object that deals with the raw byte data returned from the customurl endpoint
         */
        private object CustomUrlResponseHandler : ((ByteArray) -> Unit) {
            override fun invoke(data: ByteArray) {
                parseResponse(data)
            }

            /**
             * Parses the bytearray into a usable response, populates [customUrls] and passes each waiting delegate its match
             */
            private fun parseResponse(data: ByteArray) {
                try {
                    val response = Gson().fromJson(String(data), AppConfigResponse::class.java)

                    // Entries are appended to those of earlier responses rather than replacing
                    // them. An unknown FL value gives a null flag.
                    response?.flags?.forEach {
                        val flag: SubscribeFlags? = SubscribeFlags.values().firstOrNull { candidate -> candidate.rawValue == it.FL }
                        customUrls.add(SubscriptionData(it.PD, it.UR, flag))
                    }

                    // Waiting stores receive null when nothing matches. They stay listed until
                    // unregister, so each later response notifies them again.
                    for (d in delegates.indices.reversed()) {
                        delegates[d].addListener(matchUrl(delegates[d].pageData))
                    }
                } catch (e: JsonSyntaxException) {
                    ErrorReporter.trace("The response returned from customurls end point can't be parsed into JSON", String(data))
                }

                // Cleared after either outcome, which allows the next fetch and immediate delivery
                // in register.
                isFetching = false
            }
        }
    }
}
