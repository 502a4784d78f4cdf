/*
 * Maps topic type strings to the TopicView classes that display them. Types 1, 3 and 4 share
 * TopicTextView.
 */
package com.calbeza.membersmenumodule

import com.calbeza.membersmenumodule.TopicView
import kotlin.reflect.KClass

object MembersMenuItemRegistry {
internal val registry: Map<String, KClass<out TopicView>> = mapOf(
    "1" to TopicTextView::class,
    "2" to OffersTopicView2::class,
    "3" to TopicTextView::class,
    "4" to TopicTextView::class,
    "5" to TopicItemView::class,
)
}
