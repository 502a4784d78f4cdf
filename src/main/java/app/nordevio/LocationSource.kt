/*
 * Labels how a fix was likely obtained, and each label's value is its own name.
 */
package app.nordevio

enum class LocationSource(val value: String) {
    CellTower("CellTower"),
    WiFi("WiFi"),
    GPS("GPS")
}
