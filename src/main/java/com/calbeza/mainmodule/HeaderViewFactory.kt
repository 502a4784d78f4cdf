/*
 * Builds a new HeaderContainer on each call, using the Context supplied at construction.
 */
package com.calbeza.mainmodule

import android.content.Context
import com.calbeza.headermodule.HeaderContainer

internal class HeaderViewFactory(private val context: Context) : () -> HeaderContainer {
    override fun invoke(): HeaderContainer {
        return HeaderContainer(context)
    }
}
