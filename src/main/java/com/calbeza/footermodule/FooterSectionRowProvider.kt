/*
 * Factory lambda that creates a new AccordionButton for the context on each call.
 */
package com.calbeza.footermodule

import android.content.Context

internal fun FooterSectionRowProvider(context: Context): () -> FooterModule.Section.AccordionButton = {
    FooterModule.Section.AccordionButton(context)
}
