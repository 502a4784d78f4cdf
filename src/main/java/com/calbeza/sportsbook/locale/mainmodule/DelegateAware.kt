/*
 * Lets a parent give child views a popup listener and a state name.
 */
package com.calbeza.sportsbook.locale.mainmodule

interface DelegateAware {
    var delegate: StatePopupListener?
    var translatedStateName: String?
}
