/*
 * A plum-filled container that holds one bold, centered, full-width text view, whose content comes
 * from the "usebiometrics" key for the login module.
 */
package com.calbeza.loginmodule

import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.util.ModuleName
import app.theme.ThemeColors

internal class BiometricsLabel (context: Context) : LayoutContainer(context){



    companion object {
        private const val TEXT_KEY = "usebiometrics"
    }
    private val label = ContextualView(context).apply {
        height = 24F
        // The qualified receiver means this sets the outer container's layout, not the label's. It
        // uses a top and bottom of 10, and it runs while the container is being constructed.
        this@BiometricsLabel.layout = verticalLayout(top = 10f, bottom = 10f)
        markTransparent()
        autoSizeToTextHeight = true
        percentWidth = WidthFraction.Full.value
        textFormat = TextStyle(Typeface.DEFAULT_BOLD,15f,ThemeColors.smoke,Gravity.Center)
        onChanged(TEXT_KEY, ModuleName.LoginModule)
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRoundRect(rect, ThemeColors.plum, 2f)
    }

    /**
     * Only attaches the label, since its styling and text key are already applied in the property
     * initializer.
     */
    override fun createChildren() {
        appendChild(label)
    }
}
