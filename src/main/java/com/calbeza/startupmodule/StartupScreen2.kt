/*
 * Base layout for a startup screen with a message and two buttons, whose views a subclass
 * supplies. createChildren sets the locale from the user's language id, registers an App observer,
 * calls initButtons and appends every view at zero alpha, and onLayoutRequested then sizes and
 * places them. Below a usable width of 360 the text switches to smaller styles, both at child
 * creation and whenever the observer fires. The observer is removed when the view leaves the
 * window.
 */
package com.calbeza.startupmodule

import android.content.Context
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.ui.FitTextView
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.sportsbook.App
import java.util.Locale

abstract class StartupScreen2(context: Context) : ValidatedLayout(context) {

    /**
     * Subclasses must have these views ready before createChildren runs, because it appends them
     * directly.
     */
    abstract val message:            FitTextView
    abstract val primaryButton:      ValidatedLayout
    abstract val primaryButtonText:  FitTextView
    abstract val secondaryButton:    ValidatedLayout
    abstract val secondaryButtonText: FitTextView

    /**
     * Called after the message is appended but before the buttons are, so it can configure the
     * buttons while they are not yet children.
     */
    abstract fun initButtons()

    val localText : LocalText     = LocalText(context)
    var  delegate : StartupDelegate? = null

    // ── layout ────────────────────────────────────────────────────────────────

    override fun onLayoutRequested() {
        // Keep a 20px margin on each side; cap at 500px on wide screens.
        val safeWidth = minOf(width - 40, 500f)

        // With a width of 320 the safe width is 280, and at 800 it is capped at 500.
        message.height = 120f
        message.width = safeWidth
        message.autoSizeToTextHeight = true

        primaryButton.height = 50f
        primaryButton.width = safeWidth

        primaryButtonText.autoSizeToTextHeight = true
        primaryButtonText.autoSizeToTextWidth = true

        secondaryButton.height = 50f
        secondaryButton.width = safeWidth

        secondaryButtonText.autoSizeToTextHeight = true
        secondaryButtonText.autoSizeToTextWidth = true

        // Message: just below the vertical centre, centred horizontally
        message.setY(height / 2f + 2f)
        ValidatedLayout.alignOps.align(this, message)

        // This must run after the message has been placed, because the button's y is derived from
        // the message's position.
        ValidatedLayout.alignOps.placeBelow(message, primaryButton, 20f)

        // Primary button: centred horizontally, 20px gap below message
        ValidatedLayout.alignOps.align(this, primaryButton)

        // Centres the text vertically in its button: a 50px button with 20px-tall text gives y =
        // 15.
        primaryButtonText.setY((primaryButton.height - primaryButtonText.formatter.height) / 2f)
        ValidatedLayout.alignOps.align(primaryButton, primaryButtonText)

        // Secondary button: centred horizontally, pinned to bottom with 50px margin
        secondaryButton.setY(height - 50 - secondaryButton.height)
        // With a height of 640 the button sits at y 540.
        secondaryButton.setX((width - secondaryButton.width) / 2f)

        secondaryButtonText.setY((secondaryButton.height - secondaryButtonText.formatter.height) / 2f)
        ValidatedLayout.alignOps.align(secondaryButton, secondaryButtonText)
    }

    override fun onCreateChildren() {
        // Uses the same 360 threshold as the observer in createChildren, so both paths choose the
        // same styles.
        val isSmall = App.usableWidth < 360f
        message.textFormat = (
            if (isSmall) StartupTextStyles.getCaptionStyle()
            else         StartupTextStyles.getHeadlineStyle()
        )
        primaryButtonText.textFormat = (
            if (isSmall) StartupTextStyles.getSmallLabelStyle()
            else         StartupTextStyles.getLabelStyle()
        )
        secondaryButtonText.textFormat = (
            if (isSmall) StartupTextStyles.getSmallValueStyle()
            else         StartupTextStyles.getValueStyle()
        )
    }

    override fun createChildren() {
        // Re-create configuration in the correct locale.
        val configuration = context.resources.configuration
        // The key is the user's language id, and an unmapped id yields null, which falls back to
        // English.
        val currentLoc     = localText.localeCodes[DataRegistry.userSettings.languageId]
        configuration.setLocale(Locale(currentLoc ?: "en"))
        context.createConfigurationContext(configuration)

        // On each notification, copies App's usable width and height into this view and picks the
        // text styles again for the new width.
        App.addObserver(this) {
            width = it.usableWidth
            height = it.heightDp
            val isSmall = it.usableWidth < 360f
            message.textFormat = (
                if (isSmall) StartupTextStyles.getCaptionStyle()
                else         StartupTextStyles.getHeadlineStyle()
            )
            primaryButtonText.textFormat = (
                if (isSmall) StartupTextStyles.getSmallLabelStyle()
                else         StartupTextStyles.getLabelStyle()
            )
            secondaryButtonText.textFormat = (
                if (isSmall) StartupTextStyles.getSmallValueStyle()
                else         StartupTextStyles.getValueStyle()
            )
        }

        // Text label
        message.setAlpha(0f)
        // Every child starts at alpha 0, so it stays invisible until something raises its alpha.
        appendChild(message)

        initButtons()
        primaryButton.setAlpha(0f)
        appendChild(primaryButton)
        primaryButton.appendChild(primaryButtonText)

        secondaryButton.setAlpha(0f)
        appendChild(secondaryButton)
        secondaryButton.appendChild(secondaryButtonText)
    }

    override fun onDetachedFromWindow() {
        // Unregisters the observer added in createChildren, so App stops updating this view after
        // it is detached.
        App.removeObserver(this)
        super.onDetachedFromWindow()
    }
}
