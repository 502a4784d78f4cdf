/*
 * Lays out two icons side by side above a centred caption. createChildren fixes the view's height
 * from the finger icon and the caption, and onLayoutRequested places all three children inside
 * that height.
 */
package com.calbeza.loginmodule

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.ui.AttributedTextView
import com.calbeza.gen6.ui.BitmapView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.TextFormat
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.util.ModuleName

internal class BiometricIconsView(context: Context): ValidatedLayout(context) {
    private val fingerIcon = BitmapView(context).apply {
        name = FINGER_ICON
        // Taking the image's natural size lets the layout below offset each icon by its real
        // width.
        width = naturalWidth
        height = naturalHeight
    }
    private val faceIcon = BitmapView(context).apply {
        name = FACE_ICON
        width = naturalWidth
        height = naturalHeight
    }
    private val messageLabel = AttributedTextView(context).apply {
        autoSizeToTextHeight = true
        textFormat = TextFormat(Typeface.DEFAULT, 15f, ThemeColors.gunmetal, Gravity.Center)
        onChanged(FASTER_LOGIN_TEXT, ModuleName.LoginModule)
    }


    // Both icons are centred, then pushed apart either side of the centre line
    override fun onLayoutRequested() {
        ValidatedLayout.alignOps.align(this, fingerIcon)
        // With an icon width of 40, the finger icon moves left by 35, so its right edge sits 15
        // left of the centre line. The face icon mirrors this, so the two icons end up 30 apart.
        fingerIcon.x -= 15f + fingerIcon.width / 2f

        ValidatedLayout.alignOps.align(this, faceIcon)
        faceIcon.x += 15f + faceIcon.width / 2f

        messageLabel.width = this.width
        // This 17 matches the gap added in createChildren, so the caption's bottom lands on the
        // view's bottom edge.
        messageLabel.y = fingerIcon.height + 17f
    }

    override fun createChildren() {
        height = fingerIcon.height + messageLabel.formatter.height + 17f

        appendChild(fingerIcon)
        appendChild(faceIcon)
        appendChild(messageLabel)

    }

    companion object {
        private const val FINGER_ICON = "loginmodule/BiometricFinger.png"
        private const val FACE_ICON = "loginmodule/BiometricFace.png"
        private const val FASTER_LOGIN_TEXT = "loginfasterusingbiometrics"
    }
}
