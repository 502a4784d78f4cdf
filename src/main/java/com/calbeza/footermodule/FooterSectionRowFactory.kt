/*
 * Factory lambda that creates a new Chevron for the context on each call.
 */
package com.calbeza.footermodule

import android.content.Context

internal fun FooterSectionRowFactory(context: Context): () -> FooterModule.Chevron = { FooterModule.Chevron(context) }
