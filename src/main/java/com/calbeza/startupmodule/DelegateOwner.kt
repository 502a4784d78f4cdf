package com.calbeza.startupmodule

/** Implemented by components that hold a [StartupCallbacks] delegate (the welcome page's). */
interface DelegateOwner {
    /**
     * Set by StartupView on each leaf it builds; owners hold it as lateinit.
     */
    var delegate: StartupCallbacks
}
