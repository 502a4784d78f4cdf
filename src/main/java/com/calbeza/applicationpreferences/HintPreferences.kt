/*
 * Decides whether each of two one-time hints is shown for a Stem, and holds three more hint
 * toggles that start on.
 */
package com.calbeza.applicationpreferences

import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.util.JsonSerializable

class HintPreferences : JsonSerializable {

    /**
     * Returns true at most once. The first call with a non-null stem clears the pending flag
     * whatever the answer, while a null stem leaves it pending. Example: two visible children
     * whose first has a value but no flag "1" give a minimum of 1, and 2 > 1 shows the hint.
     */
    fun consumeFirstHint(stem: Stem?): Boolean = stem?.takeIf { firstHintPending }?.let {
        val activeParticipant = it.visibleChildren.firstOrNull()
        val minParticipants = if (activeParticipant?.data?.get(HashedValue.flagKey) == "1") 2 else if (activeParticipant?.data?.get(HashedValue.valueKey) != null) 1 else 2
        val show = firstHintPending && it.visibleChildren.size > minParticipants
        firstHintPending = false
        show
    } ?: false

    private var firstHintPending = true

    fun consumeSecondHint(stem: Stem?): Boolean = stem?.takeIf { secondHintPending }?.let {
        val activeParticipant = it.visibleChildren.firstOrNull()
        val minParticipants = if (activeParticipant?.data?.get(HashedValue.flagKey) == "1") 2 else if (activeParticipant?.data?.get(HashedValue.valueKey) != null) 1 else 2
        val show = secondHintPending && it.visibleChildren.size > minParticipants
        secondHintPending = false
        show
    } ?: false

    private var secondHintPending = true

    var showTopHint = true
    var showBottomHint = true
    var showSideHint = true
}
