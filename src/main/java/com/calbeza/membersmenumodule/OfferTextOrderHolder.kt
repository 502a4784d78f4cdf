/*
 * Contract for views that carry an optional offer text ordering number.
 */
package com.calbeza.membersmenumodule

interface OfferTextOrderHolder {

    var offerTextOrder: Int?

}
