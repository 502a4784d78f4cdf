/*
 * Named topic identifiers, each paired with a fixed marker string value.
 */
package com.calbeza.membersmenumodule

enum class MenuTopic(val value: String) {
    TOPIC("#MEMENTOP#"),
    OFFERSTOPIC("#OFFERS#"),
    INPLAYOFFERSTOPIC("#IPOFFERS#")
}
