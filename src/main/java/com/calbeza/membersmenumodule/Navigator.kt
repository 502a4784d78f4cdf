/*
 * Sends GET requests to the offers API and feeds the parsed responses into the stem store through
 * OffersApiHolder.offersApiLogger. requestOffers queues callers' callbacks and keeps at most one
 * list request in flight. Claim, hide and switch each trigger a fresh list request when they
 * succeed. A loaded list with any visible offer of status "6" chains a request for in-play offer
 * terms. All state lives in the companion object, so every caller shares one queue and one loading
 * flag.
 */
package com.calbeza.membersmenumodule

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.net.HTTPLoader
import com.calbeza.gen6.net.HttpMethod
import com.calbeza.gen6.net.HttpRequest
import com.calbeza.gen6.reporting.ErrorReporter

class Navigator {

    companion object actions {

        /**
         * Holds the callbacks waiting for the current list response. Null entries are allowed and
         * are skipped when the queue runs.
         */
        var pendingCallbacks: MutableList<(() -> Unit)?> = mutableListOf()

        // Set while an offers list request is in flight
        private var isLoading = false

        fun requestOffers(callback: (() -> Unit)? = null) {
            pendingCallbacks.add(callback)
            // A call made while a request is loading only queues its callback. For example, three
            // rapid calls send one HTTP request, and all three callbacks run when it returns.
            if (isLoading) return
            isLoading = true

            val request = HttpRequest()
            request.method = HttpMethod.GET

            var ctx: HTTPLoader? = HTTPLoader()

            // The queue is swapped for a new list before dispatching, with the flag already
            // cleared. Because of this, any requestOffers call made by a callback starts a new
            // request instead of joining the finished batch.
            ctx!!.onBytes = { data: ByteArray ->
                val topic = MenuTopic.OFFERSTOPIC
                val hasChildrenOfferstopic =
                    DataRegistry.stemStore.getStem(topic.value) != null
                isLoading = false
                val callbacks = pendingCallbacks
                pendingCallbacks = mutableListOf()

                val messages = if (hasChildrenOfferstopic) {
                    // Whether the offers stem already exists decides between parse and
                    // parseSingle, and the same flag is passed to dispatchMessage.
                    OffersApiHolder.offersApiLogger.parse(data, topic.value)
                } else {
                    OffersApiHolder.offersApiLogger.parseSingle(data, topic.value)
                }
                for (message in messages) {
                    OffersApiHolder.offersApiLogger.dispatchMessage(
                        message,
                        message.topic,
                        topic.value,
                        hasChildrenOfferstopic
                    ) { }
                }

                callbacks.forEach { it?.invoke() }
                val stemInPlay: Stem? = DataRegistry.stemStore.getStem(
                    MenuTopic.OFFERSTOPIC.value
                )
                if (stemInPlay?.visibleChildren?.any {
                        it.data.getString(HashedValue.statusKey()) == "6"
                    } == true
                ) {
                    // One terms request is sent however many visible children have status "6".
                    fetchInPlayOfferTerms()
                }
            }

            // Clearing the flag lets the next requestOffers call send again. Callbacks queued at
            // that point are discarded without being invoked.
            ctx.onError = onError@{ _: String ->
                isLoading = false
                pendingCallbacks = mutableListOf()
            }

            ctx.load(
                DataRegistry.config.domain.toHostWithScheme() + "/offersapi/list/v2?languageid=${DataRegistry.user.languageId}&currencyid=${DataRegistry.userSettings.currencyId}", request
            )
        }

        /**
         * Runs from each list response that has a status "6" child. dispatchMessage always
         * receives false as its flag here, whichever parse path was taken.
         */
        private fun fetchInPlayOfferTerms() {
            var loader: HTTPLoader? = HTTPLoader()

            loader!!.onBytes = { data: ByteArray ->
                val topic = MenuTopic.INPLAYOFFERSTOPIC
                val hasChildrenInplayofferstopic =
                    DataRegistry.stemStore.getStem(topic.value) != null

                val messages = if (hasChildrenInplayofferstopic) {
                    OffersApiHolder.offersApiLogger.parse(data, topic.value)
                } else {
                    OffersApiHolder.offersApiLogger.parseSingle(data, topic.value)
                }
                for (message in messages) {
                    OffersApiHolder.offersApiLogger.dispatchMessage(
                        message,
                        message.topic,
                        topic.value,
                        false
                    ) { }
                }
            }

            loader.load(
                DataRegistry.config.domain.toHostWithScheme() + "/offersapi/inplayofferterms/?languageid=${DataRegistry.user.languageId}&countryid=${DataRegistry.userSettings.countryId}", HttpRequest()
            )
        }

        fun claimOffer(offerId: String) {
            val request = HttpRequest()
            request.method = HttpMethod.GET

            var loader: HTTPLoader? = HTTPLoader()

            // After a successful claim, both the offers list and the user's balance are reloaded.
            loader!!.onBytes = onBytes@{ data: ByteArray ->
                requestOffers()
                DataRegistry.user.balanceData.refresh()
            }

            loader.load(
                DataRegistry.config.domain.toHostWithScheme() + "/offersapi/claim/?productid=$offerId",
                request
            )
        }

        /**
         * When type is given, it is appended as an extra query parameter. A failed request is only
         * traced, and the list is not reloaded.
         */
        fun hideOffer(offerId: String = "0", type: String? = null) {
            val url = "${DataRegistry.config.domain.toHostWithScheme()}/offersapi/hide/?productid=$offerId"
            val request = HttpRequest()
            request.method = HttpMethod.GET

            var loader: HTTPLoader? = HTTPLoader()

            loader!!.onBytes = { data: ByteArray ->
                requestOffers()
            }
            loader.onError = { _: String ->
                ErrorReporter.trace("Cannot hide productid=$offerId")
            }
            if (type == null) {
                loader.load(url, request)
            } else {
                loader.load("$url&type=$type", request)
            }
        }

        fun switchOffer(offerId: String) {
            val request = HttpRequest()
            request.method = HttpMethod.GET

            var loader: HTTPLoader? = HTTPLoader()

            // After a successful switch, the offers list is reloaded.
            loader!!.onBytes = onBytes@{ data: ByteArray ->
                requestOffers()
            }

            loader.load(
                DataRegistry.config.domain.toHostWithScheme() + "/offersapi/switch/?productid=$offerId",
                request
            )
        }
    }
}
