/*
 * Creates a fresh AtoZFadeView with the captured Context each time it is invoked.
 */
package com.calbeza.atozmenumodule

import android.content.Context
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

class NewFadeViewFactory(private val context: Context) : Lambda<AtoZFadeView>(0), Function0<AtoZFadeView> {
    override fun invoke(): AtoZFadeView = AtoZFadeView(context)
}
