package app.nordevio

/**
 * Both codes are non-null and passed to the payload unchanged.
 */
data class Location365(
    val latitude : Double,
    val longitude : Double,
    val altitude : Double,
    val countryCode : String,
    val stateCode : String,
    val speed : Float,
    val locationSource : LocationSource,
    val timestamp : UInt
)
