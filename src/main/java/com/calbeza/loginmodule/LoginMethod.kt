/*
 * Enumerates login methods, each carrying a label equal to its constant name.
 */
package com.calbeza.loginmodule

enum class LoginMethod(val label: String) {
    Standard("Standard"),
    Pin("Pin"),
    Touch("Touch"),
    KML("KML"),
    Fingerprint("Fingerprint"),
    RememberUser("RememberUser")
}
