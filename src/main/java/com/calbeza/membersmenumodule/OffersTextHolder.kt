/*
 * Contract for views that expose a nullable offers text.
 */
package com.calbeza.membersmenumodule

interface OffersTextHolder {

    var offersText: String?
}
