package com.calbeza.membersmenumodule

object MenuStateHolder {
/**
 * Held in this object, so one instance is shared by the whole process; null until something assigns it.
 */
var state: MembersMenuCallback? = null
}
