/*
 * Creates a new LayoutContainer from the captured Context on every invocation; instances are never
 * cached or reused.
 */
package com.calbeza.atozmenumodule

import android.content.Context
import com.calbeza.gen6.ui.LayoutContainer
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

class NewGen6ViewFactory(private val context: Context) : Lambda<LayoutContainer>(0), Function0<LayoutContainer> {
    override fun invoke() = LayoutContainer(context)
}
