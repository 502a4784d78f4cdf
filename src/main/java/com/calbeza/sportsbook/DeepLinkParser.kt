/*
 * Sorts the intent that launched the app into a RouteResult, which holds a launch type and an
 * optional link. parse runs a fixed series of checks and returns on the first match: notification
 * extras, the app's own scheme, app-host links when includeMembers is set, VIEW links under
 * PATH_PREFIX on an app host, instant-bet queries, callback paths, and then a plain link.
 * normalizeUrl and parseViewIntent share their host test through isAppHost.
 */
package com.calbeza.sportsbook

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import java.net.URI
import java.util.Locale
import java.util.regex.Matcher
import java.util.regex.Pattern

class DeepLinkParser {
    companion object {
        private val schemePattern: Pattern =
            Pattern.compile("${DeepLinkConstants.SCHEME}://", Pattern.LITERAL)

        private val wwwPrefix: String
            get() = "www.northwind.example."

        /**
         * A host is accepted only when it equals wwwPrefix followed by exactly one of these
         * suffixes, so wwwPrefix plus "com.au" matches and any other subdomain or suffix does not.
         */
        private val domainSuffixes = arrayOf(
            "com",
            "dk",
            "com.au",
            "es",
            "gr",
            "it",
            "com.cy"
        )

        private val callbackPaths = listOf(
            "/oauth/external/callback"
        )

        fun parse(intent: Intent, includeMembers: Boolean): RouteResult {
            val data = intent.data
            val extras = intent.extras

            // With no URI, only a string extra under "link" makes this a notification launch; any
            // other intent is a normal launch with no link.
            if (data == null) {
                extras?.let {
                    val link = getNotificationLink(it)
                    if (link != null) {
                        return RouteResult(LaunchType.NOTIFICATION, link)
                    }
                }
                return RouteResult(LaunchType.NORMAL)
            }

            // Members deep link
            if (data.toString().startsWith("${DeepLinkConstants.SCHEME}://")) {
                return RouteResult(LaunchType.MEMBERS)
            }

            // Because this runs before the VIEW check, when includeMembers is set an app-host link
            // comes back as MEMBERS even if it would also pass as DEEPLINK.
            if (includeMembers) {
                normalizeUrl(data)?.let { safeUrl ->
                    return RouteResult(LaunchType.MEMBERS, safeUrl)
                }
            }

            parseViewIntent(intent, data)?.let { safeUrl ->
                return RouteResult(LaunchType.DEEPLINK, safeUrl)
            }
            if (data.query?.contains("instantbet") == true) {
                return RouteResult(LaunchType.INSTANT_BET, data.toString())
            }

            if (callbackPaths.any { data.toString().contains(it) }) {
                return RouteResult(LaunchType.NORMAL, data.toString())
            }

            // Default fallback
            return RouteResult(LaunchType.NORMAL_LINK, data.toString())
        }

        // Get notification link from extras
        private fun getNotificationLink(bundle: Bundle): String? =
            if (bundle.containsKey("link")) bundle.getString("link") else null

        // Handle VIEW action
        private fun parseViewIntent(intent: Intent, uri: Uri): String? {
            if (intent.action != Intent.ACTION_VIEW) return null

            val segments = uri.pathSegments
            if (segments.isNullOrEmpty()) return null

            val firstSegment = segments[0].lowercase(Locale.UK)
            if (firstSegment != DeepLinkConstants.PATH_PREFIX) return null

            // Only handle the app's own web hosts
            if (isAppHost(uri.host)) {
                return uri.toString()
            }
            return null
        }

        private fun isAppHost(host: String?): Boolean =
            host != null && domainSuffixes.any { host == "$wwwPrefix$it" }

        private fun normalizeUrl(uri: Uri): String? {
            val normalized =
                schemePattern.matcher(uri.toString()).replaceAll(Matcher.quoteReplacement(""))
            if (normalized.isEmpty()) return null
            return try {
                val canonical = if (!normalized.startsWith("https://")) {
                    "https://$normalized"
                } else {
                    normalized
                }
                val parsed = URI.create(canonical)
                if (isAppHost(parsed.host)) parsed.toString() else null
            } catch (e: Exception) {
                null
            }
        }
    }
}
