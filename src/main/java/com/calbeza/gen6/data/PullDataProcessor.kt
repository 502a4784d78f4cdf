/*
 * Builds page request URLs from DataRegistry settings, starts a PullSubscriber per page topic and
 * turns its byte responses into parsed DataMessage lists. activeRequests records which topics
 * still want a response, so a cancelled or unknown topic is dropped in onPullData. Parsing runs on
 * the IO dispatcher, then the shared topicCache is written and pullListener notified on the main
 * dispatcher, which is why getTopicEntries returns null between removal and refill.
 */
package com.calbeza.gen6.data

import android.net.Uri
import com.calbeza.gen6.net.HttpRequest
import com.calbeza.gen6.reporting.ErrorReporter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.net.URLEncoder

class PullDataProcessor() : PullDelegate {

    companion object {
        /**
         * Shared by all instances and keyed by page topic; a response holding a single message
         * stores an empty list.
         */
        private val topicCache: MutableMap<String, ArrayList<DataMessage>> = mutableMapOf()
        fun getTopicEntries (topic : String): ArrayList<DataMessage>? {
            return topicCache[topic]
        }
    }

    var pullListener: PullListener? = null
    /**
     * Computed on each use, so custom params follow the current settings.
     */
    private val queryParams : String get() = "&csid=${DataRegistry.userSettings.countryStateId}&ctid=${DataRegistry.userSettings.countryId}&cgid=${DataRegistry.userSettings.countryGroupId}"

    /**
     * Gives requestPage access to the full csid, ctid and cgid set, because its local queryParams
     * shadows the property of that name.
     */
    private val customParams: String get() = queryParams

    /**
     * Insertion-ordered; a later request for the same topic replaces the earlier subscriber entry.
     */
    private val activeRequests: MutableMap<String, PullSubscriber> by lazy { LinkedHashMap<String, PullSubscriber>() }

    /**
     * With filterMode null this returns &cg=G, or an empty string when countryGroupId is empty;
     * with COUNTRY and the hierarchical flag it gives &cgid=G&ctid=C, and without the flag only
     * &ctid=C.
     */
    private fun buildQueryParams(): String {
        val registry = DataRegistry
        var query = ""

        if (registry.userSettings.countryGroupId != "") {
            query = "&cg=${registry.userSettings.countryGroupId}"
        }

        val countryMatching = registry.userSettings.filterMode ?: return query

        return if (registry.userSettings.useHierarchicalFilter) {
            when (countryMatching) {
                FilterMode.FILTER_MODE_COUNTRY_GROUP -> "&cgid=${registry.userSettings.countryGroupId}"
                FilterMode.FILTER_MODE_COUNTRY -> "&cgid=${registry.userSettings.countryGroupId}&ctid=${registry.userSettings.countryId}"
                FilterMode.FILTER_MODE_COUNTRY_STATE -> "&cgid=${registry.userSettings.countryGroupId}&ctid=${registry.userSettings.countryId}&csid=${registry.userSettings.countryStateId}"
                else -> query
            }
        } else {
            when (countryMatching) {
                FilterMode.FILTER_MODE_COUNTRY_GROUP -> "&cgid=${registry.userSettings.countryGroupId}"
                FilterMode.FILTER_MODE_COUNTRY -> "&ctid=${registry.userSettings.countryId}"
                FilterMode.FILTER_MODE_COUNTRY_STATE -> "&csid=${registry.userSettings.countryStateId}"
                else -> query
            }
        }
    }

    override fun onPullData(pageTopic: String, data: ByteArray) {
        val str: String

        try {
            str = data.toString(Charsets.UTF_8)
        } catch (e: Exception) {
            ErrorReporter.trace("Cannot convert response to string")
            return
        }

        // Checked after decoding, so a response for a cancelled topic is discarded and its cache
        // entry kept.
        if (activeRequests.remove(pageTopic) == null) return

        topicCache.remove(pageTopic)

        val messages = ArrayList<DataMessage>()

        CoroutineScope(Dispatchers.IO).launch {
            // Messages are separated by the backspace character, and trailing empty pieces are
            // dropped.
            val multiFeedMsgs = str.split("\b").dropLastWhile { it.isEmpty() }

            for (index in multiFeedMsgs.indices) {
                val msg = multiFeedMsgs[index]
                // dont need to match any topics as we should only be given the one requested
                val topic = if (multiFeedMsgs.size == 1) pageTopic else {
                    val pos = msg.indexOf("IT=")
                    if (pos == -1) {
                        ""
                    } else {
                        // In a multi-message response the topic is read from the IT= field up to
                        // the next semicolon, e.g. IT=abc;X=1 gives abc.
                        msg.substring(pos + 3, msg.indexOf(";", pos))
                    }
                }

                val dataMessage = log.parseSingle(msg.toByteArray(), baseTopic = topic)

                // only responses holding several messages keep the parsed messages for the cache
                if (multiFeedMsgs.size > 1) messages.addAll(dataMessage)
            }

            // The list built on the IO dispatcher is handed over here, so the cache is only
            // written on the main dispatcher.
            CoroutineScope(Dispatchers.Main).launch {
                topicCache[pageTopic] = messages

                pullListener?.onPageReady( pageTopic)
            }
        }
    }

    /**
     * Only the topic is forwarded; the error text is not passed to the listener.
     */
    override fun onPullError(pageTopic: String, error: String) {
        pullListener?.onPageError(pageTopic)
    }

    /**
     * A response arriving after this is ignored by onPullData.
     */
    fun cancelRequest(pageTopic: String) {
        activeRequests.remove(pageTopic)
    }

    fun requestPage(
            pageTopic: String,
            params: Map<String, String>? = null,
            url:String? = null,
            optFlags : SubscribeFlags = SubscribeFlags.NONE
    ) {

        val registry = DataRegistry

        /// base url: the site's host followed by its API path
        var urlToUse = registry.config.domain.toHostWithScheme() + registry.config.apiLocation

        // Local value that shadows the property; USE_CUSTOM_PARAMS swaps it for customParams
        // below.
        var queryParams = buildQueryParams()

        if (url != null) {
            val uri = Uri.parse(url)

            val host = uri.host
            // A URL with a host is used as given; a relative path is joined to the domain, adding
            // a slash when it lacks one.
            if (host != null) {
                urlToUse = uri.toString()
            } else {
                if (url[0] == '/' ) {
                    urlToUse = registry.config.domain.toHostWithScheme() + url
                } else {
                    urlToUse = (registry.config.domain.toHostWithScheme() + '/' + url)
                }
            }
        }

        if (optFlags.hasFlag(SubscribeFlags.USE_CUSTOM_PARAMS)) {
            queryParams = customParams
        }

        if (!urlToUse.contains("?")) urlToUse += "?"

        if (!optFlags.hasFlag(SubscribeFlags.SUPPRESS_STANDARD_QS_PARAMS)) {
            // A URL containing a percent sign loses its existing query string, so a.com/x?q=%20
            // becomes a.com/x? before the standard parameters are added.
            if ( urlToUse.contains("%") ) {
                urlToUse = urlToUse.split("?")[0] + "?"
            }

            urlToUse = "${urlToUse}lid=${registry.userSettings.languageId}&zid=${registry.userSettings.zoneId}&pd=${URLEncoder.encode(pageTopic, "utf-8")}&cid=${registry.userSettings.countryId}$queryParams"
        }

        params?.let { params ->
            for (entry in params) {
                // Extra parameters are appended after the standard ones in map iteration order.
                urlToUse += "&${entry.key}=${entry.value}"
           }
        }

        val dea = PullSubscriber(pageTopic, this)

        // Registered before load so the response passes the activeRequests check in onPullData.
        activeRequests[pageTopic] = dea

        dea.load(urlToUse,  HttpRequest())
    }
}
