/*
 * Maps format codes to the host class that SwitcherStemPanel instantiates; three codes share
 * RaceSwitcherView.
 */
package com.calbeza.racingswitcher

import kotlin.reflect.KClass

object SwitcherRegistry {
    val formatRegistry: Map<String, KClass<out SwitcherHost>> = mapOf(
        "rg" to RaceSwitcher::class,
        "rh" to RaceSwitcherPanel::class,
        "ri" to RaceSwitcherView::class,
        "rq" to RaceSwitcherView::class,
        "rr" to RaceSwitcherView::class,

    )
}
