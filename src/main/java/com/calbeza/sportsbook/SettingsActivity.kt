/*
 * Shows the settings screen as one `SettingsFragment` placed in a bare `LinearLayout`, with this
 * activity as its listener. Static fields let other code check whether the screen is alive and
 * hook into back presses.
 */
package com.calbeza.sportsbook

import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory

class SettingsActivity : AppCompatActivity(), SettingsListener {
    companion object {
        var isActive = false
        /**
         * Runs before the default back handling, including when settings are cleared.
         */
        var onBackPressedCallback: (() -> Unit)? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // A screen restored after a rotation or process death builds its settings fragment again
        // with this activity as its listener.
        supportFragmentManager.fragmentFactory = object : FragmentFactory() {
            override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
                if (className == SettingsFragment::class.java.name) SettingsFragment(this@SettingsActivity)
                else super.instantiate(classLoader, className)
        }
        super.onCreate(savedInstanceState)
        isActive = true
        supportActionBar?.hide()

        // The container id 999 must match the one used in the transaction below.
        setContentView(LinearLayout(this).also { it.id = 999 })

        // Runs on every creation, so a restored fragment is replaced by a new one.
        supportFragmentManager.beginTransaction().apply {
            this.replace(999, SettingsFragment(this@SettingsActivity))
        }.commit()


    }

    override fun onClearSettings() {
        // Goes through `onBackPressed` so the static callback fires before the screen closes.
        onBackPressed()
    }

    override fun onBackPressed() {
        onBackPressedCallback?.invoke()
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        isActive = false
    }
}
