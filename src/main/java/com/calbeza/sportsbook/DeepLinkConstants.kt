package com.calbeza.sportsbook

// Constants for deep links
internal object DeepLinkConstants {
    // Deep link uri scheme
    const val SCHEME = "bet365sports"
    // Deep link uri first path segment
    const val PATH_PREFIX = "sb"
}
