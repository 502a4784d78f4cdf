/*
 * Holds flags for whether a select button is shown and whether its status changed.
 */
package com.calbeza.membersmenumodule

interface SelectButtonState {

    var renderSelectButton: Boolean
    var selectButtonStatusChange: Boolean
}
