package location

/**
 * Validity of the user's location check. The ordinal is what the web views receive
 * (GeoComplyResponse(ordinal, ...)) and what the stored validity is read back from: 0, 1, 2.
 */
enum class LocationState {
    UNDETERMINED,
    INVALID,
    VALID
}
