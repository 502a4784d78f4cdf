/*
 * Requires implementers to expose a reassignable title text view and a title container.
 */
package com.calbeza.membersmenumodule

import com.calbeza.gen6.ui.LayoutContainer

interface TitledView {
    var title: OffersTextView
    var titleContainer: LayoutContainer

}
