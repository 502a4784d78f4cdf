/*
 * Factory lambda that creates a new BitmapView for the context on each call.
 */
package com.calbeza.footermodule

import android.content.Context
import com.calbeza.gen6.ui.BitmapView

internal fun HeaderViewFactory(context: Context): () -> BitmapView = { BitmapView(context) }
