/*
 * A LocalizedTextView with no added members, open for subclasses to extend.
 */
package com.calbeza.gen6.ui

import android.content.Context

open class ContextualView(context: Context) : LocalizedTextView(context)
