/*
 * Builds the dialog's content: a title, a body with error details filled in, and an OK button,
 * stacked vertically and centred in the parent once laid out. translationKey and errorInfo must be
 * set before createChildren, since both labels read them there. The OK button's tap calls back
 * into dismiss, which removes the enclosing GeoComplyDialog from PopupManager.
 */
package com.calbeza.geocomplymodule

import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.ui.AttributedTextView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.TextTruncation
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.afterLayoutOnce
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.util.ModuleName
import geolocation.GeoComplyEndpoint
import app.theme.ThemeColors

internal class GeoComplyPanel(context: Context) : LayoutContainer(context), DismissListener {
    var translationKey = ""
    /**
     * Entries replace the body's {0}, {1}, ... placeholders by position; null leaves the body text
     * untouched.
     */
    var errorInfo: Array<String>? = null
    private val titleLabel = AttributedTextView(context)
    private val bodyLabel = AttributedTextView(context)
    private val okButton = GeoComplyOkButton(context)
    /**
     * Wraps only the title, giving it a fixed 150-tall, full-width slot above the body.
     */
    private val container = LayoutContainer(context)

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRoundRect(rect, ThemeColors.steel, 2f)
    }

    override fun createChildren() {
        width = 325f
        // Wires the button's tap to this panel's dismiss.
        okButton.dismissListener = this

        // Once laid out, position the panel inside its parent
        layout =
            afterLayoutOnce(
                verticalLayout(15f, 25f, 10f, 10f)
            ) {
                // Alignment needs a ValidatedLayout parent; any other parent leaves the panel
                // where the layout put it.
                val parentLayout = parent as? ValidatedLayout ?: return@afterLayoutOnce
                ValidatedLayout.alignOps.align(parentLayout, this@GeoComplyPanel)
                ValidatedLayout.alignOps.centerVertically(parentLayout, this@GeoComplyPanel)
            }

        container.layout = verticalLayout(0f, 0f, 15f, 0f)
        container.percentWidth = WidthFraction.Full.value
        container.height = 150f

        // 285 inside the 325-wide panel leaves a 20 margin each side.
        titleLabel.width = 285f
        titleLabel.autoSizeToTextHeight = true
        // Key example: translationKey "err" on the standard host gives "errtitlev2", otherwise
        // "errtitle"; the body key follows the same rule.
        val suffix = if (GeoComplyEndpoint.isStandardHost()) "v2" else ""
        titleLabel.onChanged(translationKey + "title" + suffix, ModuleName.GeoComplyModule)
        titleLabel.textFormat = titleFormat

        bodyLabel.width = 285f
        bodyLabel.autoSizeToTextHeight = true
        // Fills the {index} placeholders with the matching error info entries
        bodyLabel.onChangedWithTransform(translationKey + "body" + suffix, ModuleName.GeoComplyModule) { text ->
            errorInfo?.let { errorMessage ->
                errorMessage.indices.fold(text) { result, index ->
                    result.replace("{$index}", errorMessage[index])
                }
            } ?: text
        }
        bodyLabel.textFormat = bodyFormat

        // Child order sets the vertical order: title container, then body, then button.
        container.appendChild(titleLabel)
        appendChild(container)
        appendChild(bodyLabel)
        appendChild(okButton)
    }

    override fun updateFrame() {
        // Sets x to 20, which is (325 - 285) / 2, centring the 285-wide body before the base frame
        // update runs.
        bodyLabel.setX(20f)
        super.updateFrame()
    }

    /**
     * Does nothing unless the parent is a GeoComplyDialog.
     */
    override fun dismiss() {
        (parent as? GeoComplyDialog)?.let {
            PopupManager.removePopup(it)
        }
    }

    companion object {
        val titleFormat = TextStyle(
            Typeface.DEFAULT,
            14f,
            ThemeColors.clear,
            Gravity.Center,
            TextTruncation.WrapWord
        )

        val bodyFormat = TextStyle(
            Typeface.DEFAULT,
            12f,
            ThemeColors.dusk,
            Gravity.Center,
            TextTruncation.WrapWord,
            3f
        )
    }
}
