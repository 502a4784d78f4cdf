package com.calbeza.sportsbook

// Data class representing the result of a routing operation
data class RouteResult(
    // The type of launch from the routing operation
    val type: LaunchType,
    // The URL associated with the routing operation, if any
    val link: String? = null
)
