/*
 * Maps the string keys "1" to "4" to the stem container classes of the members menu module.
 */
package com.calbeza.membersmenumodule

import com.calbeza.gen6.ui.StemContainer
import kotlin.reflect.KClass

object ModuleRegistry {

    val registry: Map<String, KClass<out StemContainer>> = mapOf(
        "1" to OddsPanel::class,
        "2" to OffersTopicView::class,
        "3" to MembersMenuView::class,
        "4" to StemContentView::class
    )
}
