/*
 * Two activity request kinds with the integer codes 1 and 2.
 */
package com.calbeza.sportsbook

enum class ActivityRequestCode(val code: Int) {
    CARD_IO(1),
    CUSTOM_TABS(2);
}
