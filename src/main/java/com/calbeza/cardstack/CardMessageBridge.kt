/*
 * Receives string messages posted from a web card, decodes each one as a JSON ExtraPayload with
 * Gson, and dispatches on its message field. LOGIN shows the login header, NAV navigates to the
 * payload's url, and REFERAFRIEND fetches share content from the configured domain and hands it to
 * ShareModule using the card's context. Empty, undecodable or unrecognised messages do nothing
 * beyond a trace when decoding fails.
 */
package com.calbeza.cardstack

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.gen6.net.HTTPLoader
import com.calbeza.gen6.net.HttpRequest
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.gen6.ui.JsMessageReceiver
import com.calbeza.loginlib.LoginHeaderPresenter
import com.calbeza.sharemodule.ShareModule
import com.google.gson.Gson

internal class CardMessageBridge(card: WebCard) : JsMessageReceiver {

    /**
     * Nullable and mutable; when it is null, the refer-a-friend response is dropped because no
     * context is available.
     */
    var card: WebCard? = card

    override fun postMessage(message: String) {
        if( message != ""){
            var json:ExtraPayload? = null
            var gson = Gson()
            try {
                json = gson.fromJson(message, ExtraPayload::class.java)
            } catch (e:Exception) {
                ErrorReporter.trace("Failed to decode ExtraPayload - ${e.message}")
            }
            // Gson can also return null without throwing, for example for the JSON literal null,
            // so this check covers that case as well as a decode failure.
            if(json == null){
                return

            }

            // There is no else branch, so any other message value is ignored.
            when(json?.message){
                "LOGIN" ->
                    LoginHeaderPresenter.getInstance().showHeader()
                "NAV" ->{
                    // A NAV payload with no url is skipped silently.
                    json?.url?.let {
                        Navigator.navigateTo(it)
                    }
                }
                "REFERAFRIEND" -> {
                    HTTPLoader().apply {
                        load(
                            DataRegistry.config.domain.toHostWithScheme() + "/uireferafriendapi/getsharecontent",
                            HttpRequest()
                        )
                        onBytes = {
                            card?.context?.let { context ->
                                val shareContent = gson.fromJson(
                                    String(it, Charsets.UTF_8),
                                    ShareModule.ReferAFriendShareContent::class.java
                                )

                                ShareModule.shareContent(context, shareContent)
                            }
                        }
                        onError = {
                            InfoReporter.log(
                                LogGroup.GENERAL_ENTRY,
                                "Error trying to get data from /getsharecontent: $it"
                            )
                        }
                    }
                }
            }

        }
    }
}
