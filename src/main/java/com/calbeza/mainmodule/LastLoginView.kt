/*
 * Builds a rounded popup card that shows the user's last login date and time, the user name, a
 * live balance, a deposit button and a continue button, followed by views created from a data
 * stem. createChildren builds the whole tree once and registers this view as a balance delegate.
 * Each balance change calls markNeedsCreate, and onCreateChildren then rewrites only balanceText.
 * Both buttons hand the view to PopupManager.addPopup and remove the delegate, so later balance
 * changes no longer reach it. The stem section is filled at once if the store already holds the
 * stem, otherwise when the dispatcher subscription delivers it.
 */
package com.calbeza.mainmodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.gen6.ui.AttributedTextView
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.PopupComponent
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.afterLayoutOnce
import com.calbeza.gen6.ui.horizontalLayout
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.util.BalanceData
import com.calbeza.gen6.util.BalanceDelegate
import com.calbeza.gen6.util.CurrencyFormat
import com.calbeza.gen6.util.DateFormats
import com.calbeza.gen6.util.DateFormats.DateFormatPattern
import com.calbeza.gen6.util.ModuleName
import java.lang.ref.WeakReference
import java.util.Date
import kotlin.reflect.full.primaryConstructor

class LastLoginView(context: Context) : LayoutContainer(context), PopupComponent,
    BalanceDelegate, VoidListener {

    private val userNameText = ContextualView(context)
    private val balanceText = ContextualView(context)
    /**
     * dateText, atLabel and timeText are never appended to the tree; they only hold the three
     * parts that lastLoginText joins, so notifyUpdate can rebuild the joined line when atLabel's
     * text changes.
     */
    private val atLabel = TranslatedTextView(context)
    private val dateText = AttributedTextView(context)
    private val timeText = AttributedTextView(context)
    private val lastLoginText = AttributedTextView(context)

    companion object {
        // Kept in the companion object, so a single flag is shared by every LastLoginView instance
        // and outlives any one view; in this class only the continue button sets it.
        private var refreshPending = false

        fun isRefreshPending(): Boolean = refreshPending
        fun setRefreshPending(value: Boolean) { refreshPending = value }
    }

    override fun createChildren() {
        // Pairs with unsubscribeFromModel; until a button is tapped, every balance change reaches
        // onBalanceChanged.
        DataRegistry.user.balanceData.addDelegate(this)
        // Lets atLabel call notifyUpdate when its translated text changes, which keeps
        // lastLoginText in step.
        atLabel.changeListener = this

        // Once laid out, re-attach this view to its parent layout
        layout = afterLayoutOnce(verticalLayout(3f, 23f, 10f, 20f)) {
            val view = WeakReference(this).get() ?: return@afterLayoutOnce
            val parentLayout = view.parent as? ValidatedLayout ?: return@afterLayoutOnce
            ValidatedLayout.alignOps.align(parentLayout, this)
        }
        width = 310f

        AttributedTextView(context).apply {
            textFormat = TextStyles.centeredBody
            this.autoSizeToTextHeight = true
            percentWidth = 1f
            onChanged("lastlogin", ModuleName.MainModule)
            this@LastLoginView.appendChild(this)
        }

        lastLoginText.textFormat = TextStyles.regularCaption
        lastLoginText.autoSizeToTextHeight = true
        lastLoginText.percentWidth = 1f

        val lastLoginTime = DataRegistry.user.lastLoginDate
        if (lastLoginTime.isNotEmpty()) {
            // If the date fails to parse, the result is null and the last-login line is neither
            // set nor appended; an empty date only logs a trace.
            DateFormats.parse(
                lastLoginTime,
                DateFormatPattern.BSTFullDateTime
            )?.let { loginDate ->

                val niceDate = Date(loginDate.time + DataRegistry.user.timeOffsetMinutes * 60 * 1000)

                dateText.text = DateFormats.formatShortDate(niceDate)
                atLabel.onChanged("at", ModuleName.MainModule)
                // The zone name follows the formatted time after a single space.
                timeText.text = DateFormats.formatTime(niceDate, true) + " " + DataRegistry.user.timeZoneName

                lastLoginText.text = "${dateText.text} ${atLabel.text} ${timeText.text}"
                appendChild(lastLoginText)
            }
        } else { ErrorReporter.trace("No last login time for the user") }

        // A fixed-height row that splits its width 65/35 between the name-and-balance block and
        // the deposit button.
        LayoutContainer(context).apply row@{
            percentWidth = 1f
            height = 14f
            layout = horizontalLayout(spacing = 10f, horizontalMargin = 20f)
            this@LastLoginView.appendChild(this)

            ValidatedLayout(context).apply {
                percentWidth = 0.65f
                height = 45f

                this@row.appendChild(this)
                userNameText.autoSizeToTextWidth = true
                userNameText.autoSizeToTextHeight = true
                userNameText.textFormat = TextStyles.smallLeft
                userNameText.text = DataRegistry.user.userName

                appendChild(userNameText)

                balanceText.autoSizeToTextWidth = true
                balanceText.autoSizeToTextHeight = true
                balanceText.textFormat = TextStyles.largeLeft
                appendChild(balanceText)

            }

            DepositButton(context).apply {
                percentWidth = 0.35f
                tapHandler = {
                    WeakReference(this@LastLoginView).get()?.let { view ->
                        PopupManager.addPopup(view)
                        // Removing the delegate after addPopup stops balance updates from
                        // rebuilding this view's balance text.
                        unsubscribeFromModel()

                        Navigator.navigateTo("${DataRegistry.config.domain.toHostWithScheme().replace("www","members")}/redirectionapi/router?pageid=7&prdid=1&platformid=${DataRegistry.user.platformId}")
                    }
                }

                this@row.appendChild(this)
            }
        }

        ContinueButton(context).apply {
            percentWidth = 1f
            tapHandler = {
                WeakReference(this@LastLoginView).get()?.let { view ->
                    setRefreshPending(true)
                    PopupManager.addPopup(view)
                    unsubscribeFromModel()
                }
            }

            this@LastLoginView.appendChild(this)
        }

        // Uses an already stored stem when there is one, so the subscription is only made when the
        // store lacks it.
        val llmstem = DataRegistry.stemStore.getStem("#LLM#")
        if (llmstem != null) {
            populateStems(llmstem)
        } else {
            // The callback ignores its argument and reads the store again; if the stem is still
            // missing, nothing is added.
            DataRegistry.dispatcher.subscribe("#LLM#", endpoint = "/apploginapi/getdata?a=1&") { _ ->
                val stem = DataRegistry.stemStore.getStem("#LLM#")
                if (stem != null) {
                    populateStems(stem)
                }
            }
        }
    }

    private fun unsubscribeFromModel() {
        DataRegistry.user.balanceData.removeDelegate(this)
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRoundRect(rect, ThemeColors.steel, 2f)
    }

    override fun onBalanceChanged(model: BalanceData) {
        markNeedsCreate()
    }

    /**
     * Runs after markNeedsCreate. balanceText changes only when the user is logged in, has a last
     * login date and has a non-null balance; otherwise the previous text stays.
     */
    override fun onCreateChildren() {
        if (DataRegistry.user.isLoggedIn && DataRegistry.user.lastLoginDate.isNotEmpty()) {
            val balance = DataRegistry.user.balanceData

            if (balance.balance != null) {
                balanceText.text = getUserCurrentBalance()
            }
        }
    }

    /**
     * Returns the formatted balance when there is one and the user is logged in. Otherwise it
     * falls back to the currency prefix, or to an empty string plus an info log when no prefix
     * exists.
     */
    private fun getUserCurrentBalance(): String {
        val balanceAmount = DataRegistry.user.balanceData.balance
        if (balanceAmount != null && DataRegistry.user.isLoggedIn) {
            return CurrencyFormat.format(CurrencyFormat.formatCurrency(balanceAmount))
        }
        return CurrencyFormat.currencyPrefix ?: run {
            InfoReporter.log(LogGroup.GENERAL_ENTRY, "Currency Symbol does not exist")
            ""
        }
    }

    override fun notifyUpdate() {
        lastLoginText.text = dateText.text + " " + atLabel.text + " " + timeText.text
    }

    override fun onLayoutRequested() {
        super.onLayoutRequested()
        // Runs after the superclass layout pass, so the balance is placed 15 units below the user
        // name's final y.
        balanceText.y = userNameText.y + 15f
    }

    /**
     * Builds views on two levels from the stem. For each visible child, the key is what
     * HashedValue.SY.at returns for its data, or an empty string when that is null. The key
     * selects a class in primaryProviders, which is built through its primary constructor with the
     * context, bound to the child and appended. Its visible children get views from
     * secondaryProviders and are nested inside it. A first-level child with no provider is skipped
     * along with its whole subtree.
     */
    private fun populateStems(stem: Stem) {
        for (l0 in stem.visibleChildren) {
            val primaryEntry = TextStyles.primaryProviders.get(HashedValue.SY.at(l0.data) ?: "")
            val l0View = primaryEntry?.primaryConstructor?.call(context)
                ?: continue

            l0View.stem = l0

            appendChild(l0View)

            for (l1 in l0.visibleChildren) {
                val secondaryEntry = TextStyles.secondaryProviders.get(HashedValue.SY.at(l0.data) ?: "")
                val l1View = secondaryEntry?.primaryConstructor?.call(context)
                    ?: continue

                l1View.stem = l1

                l0View.appendChild(l1View)
            }
        }
    }
}
