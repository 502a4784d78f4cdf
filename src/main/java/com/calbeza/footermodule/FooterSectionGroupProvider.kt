/*
 * Factory lambda that creates a new AccordionContainer for the context on each call.
 */
package com.calbeza.footermodule

import android.content.Context

internal fun FooterSectionGroupProvider(context: Context): () -> FooterModule.Section.AccordionContainer = {
    FooterModule.Section.AccordionContainer(context)
}
