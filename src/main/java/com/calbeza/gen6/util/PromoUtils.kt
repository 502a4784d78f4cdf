/*
 * Removes bets that promotional exclusion flags hide from the current user and prunes emptied
 * parent groups. removeExcludedBets reads each visible bet's exclusion string, asks
 * isPromoExcluded whether it applies, and deletes matching bets; isPromoExcluded compares the
 * parsed bitmask against the new-customer flag and the user's promo flags from DataRegistry.
 */
package com.calbeza.gen6.util

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.PlayerType
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.reporting.ErrorReporter

class PromoUtils {
    companion object PromoFilter {
        private const val newCustomerFlag = 4

        fun removeExcludedBets(stem:Stem):Boolean {
            for(bet in stem.visibleChildren) {
                val filter = bet.data.getString(HashedValue.excludedKey)
                if(!filter.isNullOrEmpty() && isPromoExcluded(filter)) {
                    bet.delete()
                }
            }

            // An emptied stem's parent is deleted later through the validator's queue, except when
            // that parent is the new-customer group.
            stem.parent?.let { stemParent ->
                if(stemParent.key != HashedValue.newCustomerKey && stem.visibleChildren.size == 0) DataRegistry.validator.invokeLater {
                    stemParent.delete()
                }
            }
            // The count is read after deletions, so false means no visible bet survived.
            return stem.visibleChildren.size > 0
        }

        fun isPromoExcluded(filterData:String):Boolean {
            // Filter data off a bet contains the bitwise value of flags belonging to that bet
            // return true when bitwise and > 0

            var value = 0
            try {
                value = filterData.toInt()
            } catch (e: NumberFormatException) {
                ErrorReporter.trace("Unable to convert $filterData to Int, promotional exclusions will not be working")
                return false
            }

            // Bit value 4 excludes bets for new players regardless of promo flags, e.g. a filter
            // of 6 excludes for a new player, while for other players 6 excludes only when
            // promoFlags shares bit 2 or 4.
            if(DataRegistry.userSettings.playerType == PlayerType.NEW && (value and newCustomerFlag) > 0)
                return true
            return value and DataRegistry.userSettings.promoFlags > 0
        }
    }
}
