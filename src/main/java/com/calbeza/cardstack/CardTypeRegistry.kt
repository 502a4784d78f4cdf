@file:JvmName("CardTypeRegistry")

package com.calbeza.cardstack

import com.calbeza.lateralswitcher.GradientStemRow
import com.calbeza.lateralswitcher.InPlayLateralSwitcher
import com.calbeza.lateralswitcher.InPlayLauncher
import com.calbeza.lateralswitcher.LateralSwitcher
import com.calbeza.lateralswitcher.LateralSwitcher5
import com.calbeza.lateralswitcher.LateralSwitcherBase
import com.calbeza.lateralswitcher.SortableLateralSwitcher
import com.calbeza.lateralswitcher.SortableLateralSwitcher2
import kotlin.reflect.KClass

/** Primary registry: URL card-template string to [LateralSwitcher] implementation. */
val primaryCardTypes: Map<String, KClass<out LateralSwitcher>> = mapOf(
	"OV" to LateralSwitcher5::class,
	"HP" to InPlayLauncher::class,
	"BB" to InPlayLateralSwitcher::class,
	"FF" to GradientStemRow::class,
	"FA" to LateralSwitcherBase::class,
)

/** Secondary registry: URL card-template string to [LateralSwitcher5] implementation. */
val secondaryCardTypes: Map<String, KClass<out LateralSwitcher5>> = mapOf(
	"OV" to SortableLateralSwitcher2::class,
	"FA" to SortableLateralSwitcher::class
)

/** Returns the first segment of a "+"-delimited URL template string. */
fun getFirstUrlPart(url: String): String =
	if (url.isNotEmpty()) url.split("+")[0] else ""
