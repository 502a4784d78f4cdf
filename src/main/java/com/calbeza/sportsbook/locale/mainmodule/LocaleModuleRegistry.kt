@file:JvmName("LocaleModuleRegistry")

package com.calbeza.sportsbook.locale.mainmodule

import kotlin.reflect.KClass

/**
 * Maps the module ids found in the stem data to the view classes that are instantiated for them.
 */
val modules: Map<String, KClass<out Any>> = mapOf (
    "1" to LocaleStemView::class,
    "2" to TitleTextView::class,
    "3" to SubTextView::class,
    "4" to AcceptButton::class,
    "5" to DismissButton::class,
    "6" to RichTextView::class
)
