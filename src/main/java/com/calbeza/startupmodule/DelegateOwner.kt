package com.calbeza.startupmodule

/** Implemented by components that hold a [StartupDelegate]. */
interface DelegateOwner {
    /**
     * Nullable, so owners must cope with no delegate being set.
     */
    var delegate: StartupDelegate?
}
