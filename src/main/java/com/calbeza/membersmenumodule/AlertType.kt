/*
 * Alert kinds keyed by integer id; each combined kind's id is the sum of its parts' ids, e.g.
 * FREEBET_AUTOCASHOUT is 4 + 1 = 5.
 */
package com.calbeza.membersmenumodule

enum class AlertType(val alertId: Int) {
    AUTOCASHOUT(1),
    WINNINGBETS(2),
    AUTOCASHOUT_WINNINGBETS(3),
    FREEBET(4),
    FREEBET_AUTOCASHOUT(5),
    FREEBET_WINNINGBETS(6),
    FREEBET_AUTOCASHOUT_WINNINGBETS(7),
    NONE(0);
}
