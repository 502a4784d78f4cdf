/*
 * Builds a centred popup that asks the user to turn on push notifications. It is a 310-wide
 * vertical panel holding a localized message, a link that opens the notification settings and a
 * button that closes the popup. createChildren sets both tap handlers, and each handler ends by
 * removing this popup through PopupManager. paintGraphics draws the rounded background.
 * onLayoutRequested moves the parent so the panel keeps its place.
 */
package com.calbeza.pushnotificationslib

import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.ui.AttributedTextView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.PopupComponent
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.util.ModuleName
import app.theme.ThemeColors
import com.calbeza.sportsbook.AppDelegate
import com.calbeza.sportsbook.NotificationType

class PushNotificationPopup(context: Context): LayoutContainer(context), PopupComponent {

    private val settingsLink: SettingsLinkView = SettingsLinkView(context)
    private val closeButton: CancelPromptView = CancelPromptView(context)

    override fun createChildren() {
        layout = verticalLayout(20f, 25f, 12f, 20f)

        width = 310f
        // The panel starts fully transparent, so it stays invisible until alpha is raised.
        alpha = 0f

        markTransparent()

        val instructions = AttributedTextView(context).also {
            // The text comes from the "popupmessage" key of the push notifications module; it
            // spans the full panel width and grows in height to fit the text.
            it.onChanged("popupmessage", ModuleName.PushNotificationsModule)
            it.textFormat = TextStyle(Typeface.DEFAULT, 15f, ThemeColors.onyx, Gravity.Center, lineSpacing = 5f)
            it.autoSizeToTextHeight = true
            it.percentWidth = 1f
        }

        // The settings request is made first, and the popup is removed only after it.
        settingsLink.tapHandler = {
            AppDelegate.openNotificationSettingsForArea(NotificationType.NOTIFICATIONS)
            PopupManager.PopupOps.removePopup(this)
        }
        closeButton.tapHandler = { PopupManager.PopupOps.removePopup(this) }

        appendChild(instructions)
        appendChild(settingsLink)
        appendChild(closeButton)
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRoundRect(rect, ThemeColors.lead, 2f)
    }

    override val transitionType: PopupManager.PopupPosition
        get() = PopupManager.PopupPosition.Centered

    override fun show() {
        PopupManager.PopupOps.removePopup(this)
    }

    override fun onLayoutRequested() {
        super.onLayoutRequested()
        // Cancel out the parent's window offset so the popup stays in place
        (parent as? ValidatedLayout)?.let {
            // For example, a parent window offset of 80 sets the parent's y to -80, and an offset
            // of 0 leaves y unchanged.
            val offset = it.windowLocation.y
            if (offset != 0f) {
                it.y = -offset
            }
        }
    }
}
