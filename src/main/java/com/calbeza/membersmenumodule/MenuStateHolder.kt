package com.calbeza.membersmenumodule

/**
 * Top-level, so one instance is shared by the whole process; null until something assigns it.
 */
var state: MembersMenuCallback? = null
