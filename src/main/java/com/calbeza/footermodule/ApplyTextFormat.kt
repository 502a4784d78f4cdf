/*
 * Returns a deferred action that sets both clock texts to the shared statement format when run.
 */
package com.calbeza.footermodule

internal fun ApplyTextFormat(clock: FooterModule.ClockView): () -> Unit = {
    clock.timeText.textFormat = FooterModule.statementFormat
    clock.dateText.textFormat = FooterModule.statementFormat
}
