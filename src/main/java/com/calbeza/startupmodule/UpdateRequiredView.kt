/*
 * Shows a full-screen update prompt on StartupScreen2: a graphite background, a white logo, a
 * spinner, a message and two buttons. The screen's size follows the App observer. The primary
 * button sends the user to an app store or a download link, and the secondary button opens a
 * website. The logo, message and both buttons fade in together once the children exist. Layout
 * places the logo and spinner before the base class lays out the rest.
 */
package com.calbeza.startupmodule

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.theme.ThemeColors
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.ui.BitmapView
import com.calbeza.gen6.ui.Bounds
import com.calbeza.gen6.ui.FitTextView
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.util.StringPreferenceKey
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.sportsbook.App
import com.calbeza.sportsbook.R
import java.util.Locale

class UpdateRequiredView(context: Context) : StartupScreen2(context) {
    private val logoView = BitmapView(context)
    override val message = FitTextView(context)
    override val primaryButtonText = FitTextView(context)
    override val primaryButton = ValidatedLayout(context)
    override val secondaryButtonText = FitTextView(context)
    override val secondaryButton = ValidatedLayout(context)
    private val updateSpinner = SpinnerView(context)

    override fun onLayoutRequested() {
        logoView.resizeBitmap(25f, 118f)
        logoView.y = 50f + App.topInset
        ValidatedLayout.alignOps.align(this, logoView)

        message.autoSizeToTextHeight = true

        // Puts the spinner's bottom edge 50 above the vertical center; for example, a height of
        // 800 and a spinner height of 110 give y 240.
        updateSpinner.y = height / 2 - 50 - updateSpinner.height
        ValidatedLayout.alignOps.align(this, updateSpinner)
        super.onLayoutRequested()
    }

    override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.graphite)
    }

    private fun animateButtonsFadeIn() {
        tween({ alpha ->
            logoView.alpha = alpha
            primaryButton.alpha = alpha
            message.alpha = alpha
            secondaryButton.alpha = alpha
        }, { 0.0f }, { 1.0f }, .2f)
    }

    override fun onCreateChildren() {
        message.text = localText.getString(R.string.newversion)
        primaryButtonText.text = localText.getString(R.string.updateapp)
        secondaryButtonText.text = localText.getString(R.string.visitbet365)

        super.onCreateChildren()
    }

    override fun createChildren() {
        // Width and height follow the observed usable width and height in dp each time the
        // observer fires.
        App.addObserver(this) {
            width = it.usableWidth
            height = it.heightDp
        }

        logoView.name = "startupmodule/logo_white.png"
        logoView.alpha = 0f
        appendChild(logoView)

        super.createChildren()

        primaryButton.tapHandler = {
            if (App.isInstalledFromPlayStore()) {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$storePackageName"))
                    context.startActivity(intent, null)
                } catch (e: ActivityNotFoundException) {
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$storePackageName")
                        ),
                        null
                    )
                }
            } else {
                // Other installs get a download link built from the configured domain with its
                // scheme, a fixed lowercase language code and the user's country code.
                val lang = DataRegistry.config.domain.toHostWithScheme()
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("$lang/appconfigapi/gen6/android/downloadlink?l=${"us"
                        .lowercase(Locale.ROOT)}&cc=${DataRegistry.userSettings.countryCode}")
                )
                context.startActivity(intent, null)
            }
        }

        // Opens the last saved domain from user preferences, or the default site when none is
        // stored.
        secondaryButton.tapHandler = {
            val domainString = UserPreferences.getStringPref(StringPreferenceKey.LAST_DOMAIN)

            var browserIntent: Intent
            if (domainString != null) {
                browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(domainString))
            } else {
                browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.brand.example/"))
            }

            context.startActivity(browserIntent, null)
        }

        // The logo, message and buttons share one alpha tween from 0 to 1, so they appear
        // together; the logo was set to alpha 0 when it was appended.
        animateButtonsFadeIn()
    }

    /**
     * Appends the update spinner as this screen's initButtons step.
     */
    override fun initButtons() {
        appendChild(updateSpinner)
    }

    companion object {
        /**
         * This package id is used in both store links.
         */
        private var storePackageName = "com.example.mobileapp"
    }
}
