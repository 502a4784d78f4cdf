/*
 * Creates a fresh AtoZMenuView with the captured Context each time it is invoked.
 */
package com.calbeza.atozmenumodule

import android.content.Context
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

class NewAtoZViewFactory(private val context: Context) : Lambda<AtoZMenuView>(0), Function0<AtoZMenuView> {
    override fun invoke() = AtoZMenuView(context)
}
