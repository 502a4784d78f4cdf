/*
 * Creates a fresh CrossIconView with the captured Context each time it is invoked.
 */
package com.calbeza.atozmenumodule

import android.content.Context
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

class NewRowViewFactory(private val context: Context) : Lambda<CrossIconView>(0), Function0<CrossIconView> {
    override fun invoke() = CrossIconView(context)
}
