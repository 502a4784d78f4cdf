/*
 * Builds a full-screen startup screen on a graphite background with a logo, a drawn icon, a
 * localized message, an email button and a call button. createChildren sets the locale, registers
 * an App observer that sizes the screen and offsets the logo, and attaches every child.
 * onLayoutRequested then caps child widths and stacks the children vertically around the screen's
 * midpoint and bottom edge. All children are lazy properties, so both methods work on the same
 * instances, and the observer added in createChildren is removed when the view detaches.
 */
package com.calbeza.startupmodule

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.ui.BitmapView
import com.calbeza.gen6.ui.FitTextView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.TextTruncation
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.afterLayoutOnce
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.sportsbook.App
import com.calbeza.sportsbook.R
import app.theme.ThemeColors
import java.util.Locale

class StartupScreenView(context: Context) : ValidatedLayout(context) {

    private val localizer = LocalText(context)

    override fun onLayoutRequested() {

        // Widths are fixed before any y position or alignment below, because those steps read the
        // children's sizes.
        message.setWidthMax500()
        emailServicesText.setWidthMax500()
        emailServicesButton.setWidthMax500()
        callServicesButton.setWidthMax500()

        ValidatedLayout.alignOps.align(this, logo)
        // Puts the icon's bottom edge 50 above the vertical midpoint, e.g. height 800 and icon
        // height 110 give y = 400 - 50 - 110 = 240.
        icon.apply { y = this@StartupScreenView.height / 2 - 50 - icon.height }
        ValidatedLayout.alignOps.align(this, icon)
        message.apply { y = this@StartupScreenView.height / 2 + 2 }
        ValidatedLayout.alignOps.align(this, message)
        // Uses the formatter's height rather than the view height, so the button sits 20 below the
        // message's text.
        emailServicesButton.apply { y = message.y + message.formatter.height + 20 }
        ValidatedLayout.alignOps.align(this, emailServicesButton)
        // This y is relative to the button, since the text is the button's child, e.g. button 50
        // and text 20 give y = 15.
        emailServicesText.apply { y = (emailServicesButton.height - emailServicesText.height) / 2 }
        ValidatedLayout.alignOps.align(emailServicesButton, emailServicesText)
        // Keeps a 50 margin between the call button's bottom edge and the screen's bottom edge.
        callServicesButton.apply { y = this@StartupScreenView.height - callServicesButton.height - 50 }
        ValidatedLayout.alignOps.align(this, callServicesButton)

    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.graphite)
    }

    /**
     * Leaves 20 on each side of the parent and caps the result at 500, e.g. parent 375 gives 335
     * and parent 800 gives 500.
     */
    private fun ValidatedLayout.setWidthMax500() {
        val availableWidth = (parent?.width ?: 0f) - 40f
        width = if (availableWidth > 500f) 500f else availableWidth
    }

    override fun createChildren() {
        context.resources.configuration.apply {
            // Falls back to "en" when the user's languageId has no entry in localeCodes.
            setLocale(Locale(localizer.localeCodes[DataRegistry.userSettings.languageId] ?: "en"))
            context.createConfigurationContext(this)
        }

        // Each callback resizes the screen from App's reported usable width and height and moves
        // the logo below the top inset.
        App.addObserver(this) {
            width = it.usableWidth
            height = it.heightDp
            logo.y = 50f + it.topInset
        }

        logo.apply {
            name = "startupmodule/logo_white.png"
            resizeBitmap(25f, 118f)
        }
        appendChild(logo)

        appendChild(icon)

        // Narrow screens use the smaller text styles
        val isMobile = width < 375

        // Small or large styles are chosen only here, so a later width change from the observer
        // does not swap them.
        message.apply {
            textFormat = if (isMobile) messageSmallStyle else messageLargeStyle
            autoSizeToTextHeight = true
            text = localizer.getString(R.string.gamblingrestricted)
        }
        appendChild(message)

        emailServicesText.apply {
            textFormat = if (isMobile) emailSmallStyle else emailLargeStyle
            autoSizeToTextHeight = true
            text = localizer.getString(R.string.emailcustomerservices)
        }

        // Fixed height of 50 is what onLayoutRequested uses to center the email text vertically.
        emailServicesButton.apply {
            height = 50f
            appendChild(emailServicesText)
        }
        appendChild(emailServicesButton)
        // Opens a mailto URI built from the localized support address; startActivity throws
        // ActivityNotFoundException when no installed app handles the URI.
        emailServicesButton.tapHandler = {
            Uri.parse("mailto:${localizer.getString(R.string.supportemail)}")
                .also {
                    Intent(Intent.ACTION_VIEW).apply {
                        data = it
                        context.startActivity(this)
                    }
                }
        }

        // Spans the call button's full width so the centered heading lines up with the number
        // below it.
        callServices.apply {
            autoSizeToTextHeight = true
            percentWidth = WidthFraction.Full.value
            textFormat = if (isMobile) callSmallStyle else callLargeStyle
            text = localizer.getString(R.string.contactcustomerservices)
        }

        // Placed under the heading with 4 of top padding and the same width fraction.
        val phoneNumber = LabelView(context).apply {
            paddingTop = 4f
            text = "1-555-555-0100"
            percentWidth = WidthFraction.Full.value
            textFormat = if (isMobile) numberSmallStyle else numberLargeStyle
            autoSizeToTextHeight = true
        }

        callServicesButton.apply {
            // The callback marks this screen's layout dirty, so onLayoutRequested can run again
            // once the container's height includes its stacked children. The bottom placement of
            // the call button depends on that height.
            layout = afterLayoutOnce(verticalLayout()) { this@StartupScreenView.markLayoutDirty() }
            appendChild(callServices)
            appendChild(phoneNumber)
        }
        callServicesButton.tapHandler = {
            Uri.parse("tel://${"1-555-555-0100".replace(" ", "")}")
                .also {
                    Intent(Intent.ACTION_VIEW)
                        .apply {
                            data = it
                            context.startActivity(this)
                        }
                }

        }
        appendChild(callServicesButton)

    }

    override fun onDetachedFromWindow() {
        // Removes the observer before detaching, so App callbacks stop resizing a view that is off
        // screen.
        App.removeObserver(this)
        super.onDetachedFromWindow()
    }

    /**
     * Each child is created on first access, whichever of createChildren or onLayoutRequested
     * reaches it first. After that, every access returns the same instance.
     */
    private val logoLazy = lazy { BitmapView(context) }
    private val iconLazy = lazy { StartupIconView(context) }
    private val messageLazy = lazy { FitTextView(context) }
    private val emailServicesButtonLazy = lazy { ValidatedLayout(context) }
    private val emailServicesTextLazy = lazy { FitTextView(context) }
    private val callServicesButtonLazy = lazy { LayoutContainer(context) }
    private val callServicesLazy = lazy { FitTextView(context) }
    private val logo: BitmapView get() = logoLazy.value
    private val icon: StartupIconView get() = iconLazy.value
    private val message: FitTextView get() = messageLazy.value
    private val emailServicesButton: ValidatedLayout get() = emailServicesButtonLazy.value
    private val emailServicesText: FitTextView get() = emailServicesTextLazy.value
    private val callServicesButton: LayoutContainer get() = callServicesButtonLazy.value
    private val callServices: FitTextView get() = callServicesLazy.value

    /**
     * A 110 by 110 badge that paints a smoke-filled oval crossed by a taupe line, with a 40 by 40
     * ring centered on top.
     */
    class StartupIconView(context: Context) : ValidatedLayout(context) {
        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            graphics.fillOval(rect, ThemeColors.smoke)
            val points = points
            // Draws the line from (42, 69) up and right to (67.5, 43.5) with a stroke of 4.5,
            // matching the ring's border.
            graphics.drawLine(ThemeColors.taupe, 4.5f, points[0], points[1])
        }

        override fun createChildren() {
            markTransparent()
            width = 110f
            height = 110f
            appendChild(circleView)
        }

        override fun onLayoutRequested() {
            circleView.apply {
                // Centers the 40-wide ring, e.g. 110 / 2 - 20 = 35 on both axes.
                x = this@StartupIconView.width/2 - 20
                y = this@StartupIconView.height/2 - 20
            }
        }

        /**
         * Draws only a taupe ring, since its fill color is transparent.
         */
        class IconCircleView(context: Context) : ValidatedLayout(context) {
            override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
                graphics.drawBorderedCircle(rect,ThemeColors.transparent, ThemeColors.taupe, 4.5f)
            }

            override fun createChildren() {
                width = 40f
                height = 40f
            }
        }

        /**
         * Created eagerly with the icon, unlike the outer screen's lazy children.
         */
        val circleView = IconCircleView(context)
        val points = arrayOf(Point2(42f, 69f), Point2(67.5f, 43.5f))
    }

    /**
     * Each text role has a large style and a small style. The message styles use font size 20 or
     * 13 with line spacing 10 or 5, and the other roles use 18 or 13. Every style is built once
     * and shared by all instances.
     */
    companion object {
        val emailLargeStyle: TextStyle get() = emailLargeStyleLazy.value
        val emailSmallStyle: TextStyle get() = emailSmallStyleLazy.value
        val callLargeStyle: TextStyle get() = callLargeStyleLazy.value
        val callSmallStyle: TextStyle get() = callSmallStyleLazy.value
        val messageLargeStyle: TextStyle get() = messageLargeStyleLazy.value
        val messageSmallStyle: TextStyle get() = messageSmallStyleLazy.value
        val numberLargeStyle: TextStyle get() = numberLargeStyleLazy.value
        val numberSmallStyle: TextStyle get() = numberSmallStyleLazy.value

        private val messageLargeStyleLazy = lazy {
            TextStyle(
                typeface = Typeface.DEFAULT,
                fontSize = 20f,
                color = ThemeColors.smoke,
                alignment = Gravity.Center,
                lineBreakMode = TextTruncation.WrapWord,
                lineSpacing = 10f
                )
        }

        private val messageSmallStyleLazy = lazy {
            TextStyle(
                typeface = Typeface.DEFAULT,
                fontSize = 13f,
                color = ThemeColors.smoke,
                alignment = Gravity.Center,
                lineBreakMode = TextTruncation.WrapWord,
                lineSpacing = 5f
            )
        }

        private val emailLargeStyleLazy = lazy {
            TextStyle(
                typeface = Typeface.DEFAULT,
                fontSize = 18f,
                color = ThemeColors.rust,
                alignment = Gravity.Center,
                lineBreakMode = TextTruncation.WrapWord,
            )
        }

        private val emailSmallStyleLazy: Lazy<TextStyle> = lazy {
            TextStyle(
                typeface = Typeface.DEFAULT,
                fontSize = 13f,
                color = ThemeColors.rust,
                alignment = Gravity.Center,
                lineBreakMode = TextTruncation.WrapWord,
            )
        }

        private val callLargeStyleLazy: Lazy<TextStyle> = lazy {
            TextStyle(
                typeface = Typeface.DEFAULT,
                fontSize = 18f,
                color = ThemeColors.silver,
                alignment = Gravity.Center,
                lineBreakMode = TextTruncation.WrapWord
            )
        }

        private val callSmallStyleLazy: Lazy<TextStyle> = lazy {
            TextStyle(
                typeface = Typeface.DEFAULT,
                fontSize = 13f,
                color = ThemeColors.silver,
                alignment = Gravity.Center,
                lineBreakMode = TextTruncation.WrapWord
            )
        }

        /**
         * Unlike the other roles, the number styles set no lineBreakMode, so TextStyle's default
         * applies.
         */
        private val numberLargeStyleLazy: Lazy<TextStyle> = lazy {
            TextStyle(
                typeface = Typeface.DEFAULT,
                fontSize = 18f,
                color = ThemeColors.rust,
                alignment = Gravity.Center,
            )
        }

        private val numberSmallStyleLazy: Lazy<TextStyle> = lazy {
            TextStyle(
                typeface = Typeface.DEFAULT,
                fontSize = 13f,
                color = ThemeColors.rust,
                alignment = Gravity.Center
            )
        }
    }
}
