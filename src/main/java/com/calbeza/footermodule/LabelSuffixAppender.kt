/*
 * Appends a colon and a space, so "Odds" becomes "Odds: ".
 */
package com.calbeza.footermodule

internal val LabelSuffixAppender: (String) -> String = { text -> "${text}: " }
