/*
 * Zero-argument factory that builds a new PopularSectionView from the stored Context on each call.
 */
package com.calbeza.atozmenumodule

import android.content.Context
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

class NewAtoZMenuFactory(private val context: Context) : Lambda<PopularSectionView>(0), Function0<PopularSectionView> {
    override fun invoke(): PopularSectionView = PopularSectionView(context)
}
