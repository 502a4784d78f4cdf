/*
 * Dark panel that lays out a deposit row above a row of withdrawable and bet credit labels. In the
 * deposit row the hint sits on the left and the deposit button is pinned to the right. The panel
 * listens for BalancePreferences status changes and tweens the label row's height, plus the alpha
 * of the label row and the hint, to hide or restore them. savedHeight is the full height it
 * returns to. After the label row's first layout it looks up the BalancePreferences and hides the
 * row at once if they are not enabled for the current user.
 */
package com.calbeza.quickdepositmodule

import android.content.Context
import android.graphics.Typeface
import com.calbeza.applicationpreferences.BalancePreferences
import com.calbeza.applicationpreferences.StatusListener
import com.calbeza.gen6.ui.AnimationGroup
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.horizontalLayout
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.ui.paddedLayout
import com.calbeza.gen6.util.UserPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.reflect.full.createInstance
import app.theme.ThemeColors

class QuickDepositPanel(context: Context) : LayoutContainer(context), StatusListener {

    private val contentPanel = LayoutContainer(context)
    private val innerPanel = LayoutContainer(context)

    private val hintPanel = HintPanel(context)
    private val depositFields = QuickDepositButton(context)

    private val withdrawableLabel = WithdrawableLabel(context)
    private val betCreditsLabel = BetCreditsLabel(context)
    /**
     * Full height of the label row. It is taken after the first layout and before each hide that
     * starts from a fully visible row, and animateOut tweens back to it.
     */
    private var savedHeight = 0f

    /**
     * createChildren copies both values into the deposit button, so set them before it runs; this
     * class never copies them again.
     */
    var delegate: QuickDepositListener? = null
    var defaultActive = false

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.gunmetal)
    }

    override fun createChildren() {
        layout = paddedLayout(top = 22f, right = 15f, bottom = 15f)

        contentPanel.layout = horizontalLayout()
        innerPanel.layout = horizontalLayout(spacing = 16f, horizontalMargin = 10f)
        contentPanel.percentWidth = 1f
        innerPanel.percentWidth = 1f

        depositFields.delegate = delegate
        depositFields.active = defaultActive

        appendChild(contentPanel)
        // Registering here makes onStatusChanged drive the show and hide animations.
        BalancePreferences.addDelegate(this)

        appendChild(innerPanel)
        contentPanel.appendChild(hintPanel)
        contentPanel.appendChild(depositFields)
        withdrawableLabel.contentDescription = "wdb"
        innerPanel.appendChild(withdrawableLabel)
        betCreditsLabel.contentDescription = "bcb"
        innerPanel.appendChild(betCreditsLabel)
        // Pins the deposit button to the right edge. For example, a 360 wide row with a 120 wide
        // button places the button at x 240.
        contentPanel.postLayout = {
            depositFields.x = contentPanel.width - depositFields.width
        }
        // Runs only once, after the label row's first layout, because it clears itself at the end.
        innerPanel.postLayout = {
            savedHeight = innerPanel.height
            // Cached preferences first, then the stored JSON, else a fresh instance
            val key = BalancePreferences::class.qualifiedName
            val balancePreferences: BalancePreferences
            if (key == null) {
                // Lookup order: the cache, then the stored JSON, then a new instance. A
                // failed parse or a missing entry also falls back to a new instance.
                balancePreferences = BalancePreferences::class.createInstance()
            } else {
                // The cache is keyed by the class's qualified name and shared through
                // UserPreferences; a hit is cast straight to BalancePreferences.
                val cached = UserPreferences.additionalPreferencesMap[key]
                if (cached != null) {
                    balancePreferences = cached as BalancePreferences
                } else {
                    val json = UserPreferences.userPrefs?.getString(key, null)
                    balancePreferences = if (json != null) {
                        try {
                            // The TypeToken gives Gson the target type, and any parse exception
                            // falls back to a default instance.
                            Gson().fromJson<BalancePreferences>(json, object : TypeToken<BalancePreferences>() {}.type)
                        } catch (e: Exception) {
                            BalancePreferences::class.createInstance()
                        }
                    } else {
                        BalancePreferences::class.createInstance()
                    }
                    // Whichever instance was chosen, parsed or new, is cached so later lookups
                    // skip the stored JSON.
                    UserPreferences.additionalPreferencesMap[key] = balancePreferences
                }
            }
            if (balancePreferences.isEnabledForCurrentUser.not()) {
                innerPanel.height = 0f
                innerPanel.alpha = 0f
                hintPanel.alpha = 0f
            }
            innerPanel.postLayout = null
        }
    }

    /**
     * When enabled, animateOut restores the label row; when disabled, animateIn hides it.
     */
    override fun onStatusChanged(isEnabled: Boolean) {
        if (isEnabled) {
            animateOut()
        } else {
            animateIn()
        }
    }

    /**
     * expand and collapse only forward to the deposit button's activate and deactivate.
     */
    fun expand() {
        depositFields.activate()
    }

    fun collapse() {
        depositFields.deactivate()
    }

    private fun animateIn() {
        // Height is saved only from a fully visible row. A hide that starts while the row is
        // already hidden or fading therefore cannot overwrite the full height with a smaller one.
        if (innerPanel.alpha == 1f) {
            savedHeight = innerPanel.height
        }
        // Two tweens run together over 0.2. One moves the height between its current value and 0,
        // notifying on each step. The other moves the alpha of the label row and the hint between
        // 1 and 0.
        AnimationGroup(
            duration = 0.2f,
            animations = *arrayOf(
                tween({
                    innerPanel.height = it
                    notifyPather()
                }, {
                    innerPanel.height
                }, {
                    0f
                }),
                tween({
                    innerPanel.alpha = it
                    hintPanel.alpha = it
                }, {
                    1f
                }, {
                    0f
                })
            )
        )
    }

    private fun animateOut() {
        // Mirror of animateIn: the height tweens between 0 and savedHeight and the alpha between 0
        // and 1, also over 0.2.
        AnimationGroup(
            duration = 0.2f,
            animations = *arrayOf(
                tween({
                    innerPanel.height = it
                    notifyPather()
                }, {
                    0f
                }, {
                    savedHeight
                }),
                tween({
                    innerPanel.alpha = it
                    hintPanel.alpha = it
                }, {
                    0f
                }, {
                    1f
                }).onComplete {
                    // When the fade finishes, the label row calls notifyPather one more time.
                    innerPanel.notifyPather()
                }
            )
        )
    }

    companion object {

        /**
         * Each text style is built lazily on first use and shared by every panel through the
         * accessors below.
         */
        private val largeBoldStyle by lazy {
            TextStyle(
                typeface = Typeface.DEFAULT_BOLD,
                fontSize = 22f,
                color = ThemeColors.steel,
                alignment = Gravity.Natural
            )
        }
        private val regularStyle by lazy {
            TextStyle(
                typeface = Typeface.DEFAULT,
                fontSize = 14f,
                color = ThemeColors.pewter,
                alignment = Gravity.Natural
            )
        }
        private val mediumBoldStyle by lazy {
            TextStyle(
                typeface = Typeface.DEFAULT_BOLD,
                fontSize = 15f,
                color = ThemeColors.steel,
                alignment = Gravity.Natural
            )
        }
        private val smallStyle by lazy {
            TextStyle(
                typeface = Typeface.DEFAULT,
                fontSize = 11f,
                color = ThemeColors.pewter,
                alignment = Gravity.Natural
            )
        }
        private val boldStyle by lazy {
            TextStyle(
                typeface = Typeface.DEFAULT_BOLD,
                fontSize = 14f,
                color = ThemeColors.ash,
                alignment = Gravity.Center
            )
        }
        /**
         * Has the same values as boldStyle but is a separate instance.
         */
        private val boldCenteredStyle by lazy {
            TextStyle(
                typeface = Typeface.DEFAULT_BOLD,
                fontSize = 14f,
                color = ThemeColors.ash,
                alignment = Gravity.Center
            )
        }

        fun boldCenteredStyle(): TextStyle = boldCenteredStyle
        fun boldStyle(): TextStyle = boldStyle
        fun regularStyle(): TextStyle = regularStyle
        fun largeBoldStyle(): TextStyle = largeBoldStyle
        fun smallStyle(): TextStyle = smallStyle
        fun mediumBoldStyle(): TextStyle = mediumBoldStyle
    }
}
