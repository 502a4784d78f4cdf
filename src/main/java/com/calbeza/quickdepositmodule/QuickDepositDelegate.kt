/*
 * Callbacks the quick deposit module uses to query and notify its host.
 */
package com.calbeza.quickdepositmodule

interface QuickDepositDelegate {
        fun isDepositAvailable(): Boolean

        fun onSlideInFinished()
        fun onCloseRequested()
        fun onDepositShown()
    }
