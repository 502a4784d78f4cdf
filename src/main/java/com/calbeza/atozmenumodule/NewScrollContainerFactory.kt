/*
 * Creates a new ScrollContainer from the captured Context on every invocation; instances are never
 * cached or reused.
 */
package com.calbeza.atozmenumodule

import android.content.Context
import com.calbeza.gen6.ui.ScrollContainer
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

class NewScrollContainerFactory(private val context: Context) : Lambda<ScrollContainer>(0), Function0<ScrollContainer> {
    override fun invoke() = ScrollContainer(context)
}
