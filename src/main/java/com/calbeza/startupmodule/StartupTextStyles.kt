/*
 * Holds the shared, centered text styles for the startup module. Headline and caption use smoke,
 * labels use rust and values use silver. Each pair comes in a larger and a 13f size.
 */
package com.calbeza.startupmodule

import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.TextStyle

object StartupTextStyles {

/**
 * Only the headline and caption styles pass a lineSpacing.
 */
private val headlineStyle: TextStyle = TextStyle(Typeface.DEFAULT, 20f, ThemeColors.smoke, Gravity.Center, lineSpacing = 10f)

private val captionStyle: TextStyle = TextStyle(Typeface.DEFAULT, 13f, ThemeColors.smoke, Gravity.Center, lineSpacing = 5f)

private val labelStyle: TextStyle = TextStyle(Typeface.DEFAULT, 18f, ThemeColors.rust, Gravity.Center)

private val smallLabelStyle: TextStyle = TextStyle(Typeface.DEFAULT, 13f, ThemeColors.rust, Gravity.Center)

private val valueStyle: TextStyle = TextStyle(Typeface.DEFAULT, 18f, ThemeColors.silver, Gravity.Center)

private val smallValueStyle: TextStyle = TextStyle(Typeface.DEFAULT, 13f, ThemeColors.silver, Gravity.Center)

/**
 * Each getter returns the same instance on every call. The instance is built once, when the object
 * is initialized.
 */
fun getLabelStyle(): TextStyle = labelStyle

fun getSmallLabelStyle(): TextStyle = smallLabelStyle

fun getHeadlineStyle(): TextStyle = headlineStyle

fun getCaptionStyle(): TextStyle = captionStyle

fun getValueStyle(): TextStyle = valueStyle

fun getSmallValueStyle(): TextStyle = smallValueStyle
}
