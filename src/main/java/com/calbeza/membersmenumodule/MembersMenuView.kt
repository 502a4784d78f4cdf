/*
 * Builds a members menu screen whose rows come from stems, and keeps global push-alert settings in
 * step with the alerts API. createChildInstance builds each row from a registry keyed by the
 * stem's style code and passes this view in as the row's ResultCallback. loadAlerts fetches the
 * global alerts response, stores the active-alerts flag and the matching AlertType, then hands the
 * response to every child that is a GlobalAlertsListener, so toggle rows can set their switches
 * and the alerts row can pick one of its two layouts. When a toggle changes, onResultReceived adds
 * or subtracts that item's id from the current setting and sends the result to the API.
 * Subscription changes from the push hub start a delayed reload when the active-alerts state
 * flips.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.QuartEasings
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.StemContainer
import com.calbeza.gen6.ui.TapEvent
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.ui.horizontalLayout
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.util.ModuleName
import app.theme.ThemeColors
import com.calbeza.pushnotificationslib.AlertsAPI
import com.calbeza.pushnotificationslib.ClassificationSubscription
import com.calbeza.pushnotificationslib.GlobalAlertsResponse
import com.calbeza.pushnotificationslib.SubscriptionsHolder.PushDelegateHub
import com.calbeza.pushnotificationslib.PushListener
import com.calbeza.pushnotificationslib.PushManager
import com.calbeza.pushnotificationslib.PushNotificationPopup
import kotlin.reflect.full.primaryConstructor

class MembersMenuView(context: Context) : StemContainer(context), ResultCallback, PushListener {

    /**
     * Holds the AlertType whose id matched the last fetched flag, or the last combined setting
     * sent to the API; it starts as NONE until a fetch finds a match.
     */
    private var currentSetting = AlertType.NONE
    /**
     * Mirrors the last fetched hasActiveAlerts and is also updated locally from subscription
     * changes, so a change can be detected before the next fetch.
     */
    private var hasActiveAlerts: Boolean = false


    /**
     * Fetches asynchronously; state is updated and children are notified only inside the callback,
     * and onLoaded runs last, after every listener has seen the response.
     */
    private fun loadAlerts(onLoaded: (() -> Unit)? = null) {
        AlertsAPI.instance
            .fetchGlobalAlerts { response: GlobalAlertsResponse ->
                hasActiveAlerts = response.hasActiveAlerts

                // The first AlertType whose id equals the response flag wins; if none match,
                // currentSetting keeps its previous value.
                for (alertSetting in AlertType.values()) {
                    if (alertSetting.alertId == response.flag) {
                        currentSetting = alertSetting
                        break
                    }
                }

                // Only direct children that implement GlobalAlertsListener get the response, such
                // as the toggle rows and AlertsListItem.
                children.forEach {
                    if (it is GlobalAlertsListener) {
                        it.onGlobalAlerts(response)
                    }
                }

                onLoaded?.invoke()
            }
    }


    /**
     * Called by a toggle row after its switch state changes; state true means the row was turned
     * on.
     */
    override fun onResultReceived(state: Boolean, on: AlertsToggleItem) {
        val alertType = on.globalAlertsSetting

        val sign = if (state) 1 else -1

        // A row without an AlertType, such as a base AlertsToggleItem whose createChildren never
        // set one, ends the call here and nothing is sent.
        val alertFlag = when (alertType) {
            is AlertType -> alertType.alertId * sign
            else -> return
        }

        // The stored setting is the sum of the enabled flags; toggling adds or removes this item's flag.
        val stateFlag = currentSetting.alertId + alertFlag

        // If no AlertType has the summed id, the setting falls back to NONE. For example, a
        // current id of 3 and an item id of 2 switched off gives 1, and NONE is chosen unless some
        // type has id 1.
        var newSetting = AlertType.NONE

        // There is no break here, so if several types shared an id the last one would win, while
        // loadAlerts takes the first.
        for (alertSetting in AlertType.values()) {
            if (alertSetting.alertId == stateFlag) {
                newSetting = alertSetting
            }
        }

        currentSetting = newSetting

        // The setting goes to the API without waiting for a response; local state has already been
        // changed.
        AlertsAPI.instance
            .setGlobalAlerts(currentSetting.alertId)
    }


    /**
     * A menu button with a switch bound to one AlertType; it reports every completed state change
     * to delegate and syncs its switch from fetched global alerts.
     */
    open class AlertsToggleItem(context: Context, var delegate: ResultCallback) : MembersMenuButton(context), GlobalAlertsListener {
        var globalAlertsSetting: AlertType? = null
            set(value) {
                field = value
            }

        /**
         * Remembers the last flag handled in onGlobalAlerts, so a repeated response with the same
         * flag is skipped; a first flag of 0 is therefore never processed.
         */
        private var lastFlag = 0
        private var enabled = false

        private val toggle = ToggleSwitch(context)

        /**
         * With push enabled, a tap flips the state. With push disabled, a tap on an off switch
         * asks PushManager for permission, and a tap on an on switch forces it off.
         */
        private val toggleTapHandler: (TapEvent) -> Unit = toggleTapHandler@{
            if (PushManager.isEnabled()) {
                enabled = !enabled

                if (enabled) {
                    toggle.animateOn()
                } else {
                    toggle.animateOff()
                }
            } else {
                if (!enabled) {
                    // The permission result comes back asynchronously, so the delegate is told
                    // from inside this callback rather than at the end of the handler.
                    PushManager.getEnabled {
                        if (it) {
                            enabled = true
                            toggle.animateOn()
                            this.delegate.onResultReceived(enabled, this@AlertsToggleItem)
                        } else {
                            // When permission is refused the switch stays off, no result is
                            // reported, and a popup about push notifications is shown instead.
                            val popup = PushNotificationPopup(context)
                            PopupManager.addPopupWithDarkwash(
                                popup = popup,
                                transitionTime = .2f
                            )
                        }
                    }

                    // Leaving here stops the shared report at the end from firing before the
                    // permission answer arrives.
                    return@toggleTapHandler
                }

                enabled = false
                toggle.animateOff()
            }
            this.delegate.onResultReceived(enabled, this@AlertsToggleItem)
        }

        override fun onLayoutRequested() {
            // Pins the switch 11 units from the row's right edge; with a row width of 300 and a
            // switch width of 50, x becomes 239.
            toggle.x = width - (toggle.width + 11)
            ValidatedLayout.alignOps.centerVertically(this, toggle)
        }

        override fun createChildren() {
            super.createChildren()
            toggle.tapHandler = toggleTapHandler
            appendChild(toggle)
        }

        /**
         * This only ever turns the switch on: it does so when this item's id and the new flag
         * share a set bit. A flag without that bit leaves the switch as it is.
         */
        override fun onGlobalAlerts(globalAlerts: GlobalAlertsResponse) {
            if (globalAlerts.flag != lastFlag) {
                lastFlag = globalAlerts.flag
                if ((globalAlertsSetting?.alertId ?: 0) and lastFlag != 0) {
                    toggle.setOnImmediately()
                    enabled = true
                }
            }
        }
    }

    /**
     * Assigns WINNINGBETS after the base class has added the switch, so the base tap handler and
     * global-alerts sync use this type.
     */
    class WinningBetsToggleItem(context: Context, delegate: ResultCallback) : AlertsToggleItem(context, delegate) {
        override fun createChildren() {
            super.createChildren()
            globalAlertsSetting = AlertType.WINNINGBETS
        }
    }

    /**
     * Same pattern as WinningBetsToggleItem, binding the row to AUTOCASHOUT.
     */
    class AutoCashoutToggleItem(context: Context, delegate: ResultCallback) : AlertsToggleItem(context, delegate) {
        override fun createChildren() {
            super.createChildren()
            globalAlertsSetting = AlertType.AUTOCASHOUT
        }

    }

    /**
     * Same pattern as WinningBetsToggleItem, binding the row to FREEBET.
     */
    class FreeBetToggleItem(context: Context, delegate: ResultCallback) : AlertsToggleItem(context, delegate) {
        override fun createChildren() {
            super.createChildren()
            globalAlertsSetting = AlertType.FREEBET
        }
    }

    /**
     * A full-width row that shows EventAlertsRow while alerts exist and AlertsStatusRow otherwise,
     * and that opens or removes an AlertsViewPopup in answer to row actions.
     */
    class AlertsListItem(context: Context, toggleableListItemDelegate: ResultCallback) : LayoutContainer(context), StemAware, GlobalAlertsListener, MenuStateListener, ItemActionListener {

        /**
         * Every assignment, even one with an unchanged value, schedules a child rebuild so
         * onCreateChildren can swap the displayed row.
         */
        var hasAlerts = false
            set(value) {
                field = value
                hasAlertsSet = true
                markNeedsCreate()
            }

        private var hasAlertsSet = false

        private var popup: AlertsViewPopup? = null

        private val eventAlertsRow = EventAlertsRow(context)

        private val statusRow = AlertsStatusRow(context)

        /**
         * Guards against overlapping popup transitions; it is set when a show or remove begins and
         * cleared in that transition's onComplete.
         */
        private var popupShown = false

        override var stem: Stem? = null

        /**
         * Clears all event alerts on the API only when alerts are shown, and switches the row to
         * the status layout first.
         */
        override fun onClearAll() {
            if (hasAlerts) {
                hasAlerts = false
                markNeedsCreate()
                AlertsAPI.instance.removeAllEventAlerts()
            }
        }

        /**
         * Opens the alerts popup only when alerts exist and no popup transition is running; the
         * new popup uses this item as its delegate.
         */
        override fun onRefresh() {
            if (hasAlerts) {
                if (!popupShown) {
                    popup = AlertsViewPopup(context).apply {
                        popupShown = true
                        delegate = this@AlertsListItem
                    }

                    PopupManager.addPopupWithDarkwash(
                        popup = popup!!,
                        transitionTime = .5f,
                        onComplete = {
                            popupShown = false
                        }
                    )
                }
            }
        }

        /**
         * Removes the open popup, if any, and ignores the call while a show or remove transition
         * is still running.
         */
        override fun onSelect() {
            if (popupShown) {
                return
            }

            if (popup != null) {
                popupShown = true
                PopupManager.removePopup(
                    popup = popup!!,
                    transitionTime = 0.5f,
                    onComplete = {
                        popupShown = false
                    }
                )
                // The reference is dropped at once, so a later onRefresh creates a fresh popup
                // even before the removal finishes.
                popup = null
            }
        }

        /**
         * Switches to the status layout locally without calling the API, unlike onClearAll.
         */
        override fun onDismiss() {
            if (hasAlerts) {
                hasAlerts = false
                markNeedsCreate()
            }
        }

        override fun onGlobalAlerts(globalAlerts: GlobalAlertsResponse) {
            hasAlerts = globalAlerts.hasActiveAlerts
        }

        override fun createChildren() {
            layout = verticalLayout()
            percentWidth = WidthFraction.Full.value
            // Routes the event row's tap and clear-all actions back to this item's onRefresh and
            // onClearAll.
            eventAlertsRow.listener = this@AlertsListItem
        }

        /**
         * Detaches every current child before appending the one row that fits hasAlerts, so the
         * two rows are never shown together.
         */
        override fun onCreateChildren() {
            children.forEach {
                (it as ValidatedLayout).detach()
            }
            appendChild(if (hasAlerts) eventAlertsRow else statusRow)
        }
    }


    interface WidthChangeListener {
        fun onWidthChanged(newWidth: Float)
    }

    /**
     * Shows the event-alerts labels in a tappable column that opens the alerts view, next to a
     * clear-all button whose width drives the column's width.
     */
    class EventAlertsRow(context: Context) : LayoutContainer(context), WidthChangeListener {

        private companion object {
            val eventAlertsStyle = TextStyle(
                typeface = Typeface.DEFAULT,
                fontSize = 14f,
                color = ThemeColors.gunmetal,
                alignment = Gravity.Left
            )

            val viewAlertsStyle = TextStyle(
                typeface = Typeface.DEFAULT,
                fontSize = 12f,
                color = ThemeColors.deep,
                alignment = Gravity.Left
            )
        }

        /**
         * Holds both labels; tapping anywhere on it asks the listener to refresh, which opens the
         * alerts popup.
         */
        private val buttonRow = LayoutContainer(context)

        var listener: MenuStateListener? = null

        private val eventAlertsLabel = ContextualView(context)

        private val viewAlertsLabel = ContextualView(context)

        private val clearAllButton = ClearAllButton(context, this)

        override fun createChildren() {

            layout = horizontalLayout(horizontalMargin = 15f, verticalGap = 11f, verticalMargin = 11f)
            percentWidth = WidthFraction.Full.value

            buttonRow.layout = verticalLayout(top = 3f, bottom = 3f)

            buttonRow.tapHandler = {
                listener?.onRefresh()
            }

            appendChild(buttonRow)

            eventAlertsLabel.autoSizeToTextHeight = true
            eventAlertsLabel.autoSizeToTextWidth = true

            eventAlertsLabel.onChanged("eventalerts", ModuleName.MembersMenuModule)

            eventAlertsLabel.textFormat = eventAlertsStyle

            buttonRow.appendChild(eventAlertsLabel)

            viewAlertsLabel.autoSizeToTextWidth = true
            viewAlertsLabel.autoSizeToTextHeight = true

            viewAlertsLabel.onChanged("viewalerts", ModuleName.MembersMenuModule)

            viewAlertsLabel.textFormat = viewAlertsStyle

            buttonRow.appendChild(viewAlertsLabel)

            // Set before the button is added so width changes from its createChildren reach
            // onWidthChanged.
            clearAllButton.delegate = this

            clearAllButton.tapHandler = {
                listener?.onClearAll()
            }

            appendChild(clearAllButton)
        }

        /**
         * Called from ClearAllButton's width setter before the new width is stored, so the
         * incoming value is used and not clearAllButton.width.
         */
        override fun onWidthChanged(newWidth: Float) {
            buttonRow.width = width - newWidth - 20f
        }

        override fun onLayoutRequested() {
            super.onLayoutRequested()
            // Gives the label column the room left after the button and a 20-unit gap; a row width
            // of 300 with an 85-wide button leaves 195.
            buttonRow.width = width - clearAllButton.width - 20
        }
    }

    /**
     * Shows the event-alerts title on the left and a right-aligned "none set" label when no alerts
     * are active.
     */
    class AlertsStatusRow(context: Context) : LayoutContainer(context) {

        private companion object {

            val eventAlertsStyle = TextStyle(
                Typeface.DEFAULT,
                14f,
                ThemeColors.gunmetal,
                Gravity.Left
            )

            val noneSetStyle = TextStyle(
                Typeface.DEFAULT,
                14f,
                ThemeColors.gunmetal,
                Gravity.Right
            )

            const val reservedWidth = 22

        }

        private val eventAlertsLabel = ContextualView(context)

        private val noneSetLabel = ContextualView(context)

        override fun createChildren() {

            layout = horizontalLayout(horizontalMargin = 15f, verticalGap = 11f, verticalMargin = 11f)
            percentWidth = WidthFraction.Full.value

            with(eventAlertsLabel) {
                autoSizeToTextHeight = true

                onChanged("eventalerts", ModuleName.MembersMenuModule)

                textFormat = eventAlertsStyle
            }

            with(noneSetLabel) {
                autoSizeToTextWidth = true
                autoSizeToTextHeight = true

                // Leaves the text as it is but marks this row's layout dirty whenever it changes,
                // because the title width depends on this label's measured width.
                onChangedWithTransform("noneset", ModuleName.MembersMenuModule) {
                    this@AlertsStatusRow.markLayoutDirty()
                    it
                }

                textFormat = noneSetStyle
            }

            appendChild(eventAlertsLabel)
            appendChild(noneSetLabel)
        }

        override fun onLayoutRequested() {
            super.onLayoutRequested()

            // The title takes the width left after the "none set" text and 22 reserved units; a
            // 300-wide row with a 60-wide label gives 218.
            eventAlertsLabel.width = width - noneSetLabel.formatter.width - reservedWidth
        }
    }

    /**
     * A fixed-size bordered button whose width changes are reported to its WidthChangeListener.
     */
    class ClearAllButton(context: Context, delegate: WidthChangeListener) : ValidatedLayout(context) {

        private companion object {

            val textStyle = TextStyle(
                Typeface.DEFAULT_BOLD,
                12f,
                ThemeColors.gunmetal,
                Gravity.Center
            )
        }

        val label = ContextualView(context)

        var delegate: WidthChangeListener = delegate

        /**
         * The delegate is told only when the value really changes, and before the field is stored;
         * the first assignment of 85 in createChildren counts as a change from 0.
         */
        override var width: Float = 0f
            set(value) {
                if (value != field) {
                    delegate.onWidthChanged(value)
                }
                field = value
            }

        override fun createChildren() {
            markTransparent()
            width = 85f
            height = 25f
            label.autoSizeToTextWidth = true
            label.onChanged("clearall", ModuleName.MembersMenuModule)
            appendChild(label)
        }

        override fun onLayoutRequested() {
            // The label takes the button's full height and is then aligned and centred vertically
            // inside it.
            label.height = height
            label.textFormat = textStyle
            label.formatter
            ValidatedLayout.alignOps.align(this, label)
            ValidatedLayout.alignOps.centerVertically(this, label)
        }

        /**
         * Paints a white rounded rectangle with a 1-unit silver border and a corner radius of 2.
         */
        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            graphics.drawRoundRectWithBorder(
                rect = rect,
                fillColor = ThemeColors.white,
                borderColor = ThemeColors.silver,
                borderWidth = 1f,
                cornerRadius = 2f
            )
        }
    }

    override fun onDeviceId(deviceId: String) {
        // Device id updates are not used by this view.
    }

    /**
     * Recomputes hasActiveAlerts from push subscriptions, starting from the value held before the
     * call. An empty list clears it.
     */
    override fun onClassificationsChanged(data: List<ClassificationSubscription>) {
        val hadAlerts = hasActiveAlerts

        if (data.isEmpty())
            hasActiveAlerts = false

        var hasEvents = false

        for (subscription in data) {
            subscription.subscriptions.forEach {
                // When there were no alerts before, any subscription whose alertTypes is not 0,
                // null included, turns alerts on; return@forEach only skips to the next entry.
                if (!hadAlerts && !(it.alertTypes == 0)) {
                    hasActiveAlerts = true
                    return@forEach
                } else if (hadAlerts) {
                    hasEvents = hasEvents ||
                            it.alertTypes == null ||
                            !(it.alertTypes == 0)
                    hasActiveAlerts = hasEvents
                }
            }
        }


        // A real change schedules a fresh fetch after a delay of 1f, and that fetch brings the
        // children up to date.
        if (hadAlerts != hasActiveAlerts) {
            after(1f) {
                loadAlerts()
            }
        }
    }

    override fun createChildren() {
        super.createChildren()
        layout = verticalLayout()

        // The menu starts invisible and fades in only after the first alerts fetch has reached the
        // children.
        alpha = 0f

        loadAlerts {
            tween(
                setter = { alpha = it },
                from = { 0f },
                to = { 1f },
                duration = .2f,
                easing = QuartEasings.quartInOut
            )
        }

        // Registers for push callbacks such as onClassificationsChanged.
        PushDelegateHub.instance.addDelegate(this)
    }

    /**
     * Builds the row for a stem, or returns null after tracing an error when the style code is
     * missing or has no registered class.
     */
    override fun createChildInstance(stem: Stem): ValidatedLayout? {
        val style = stem.data[HashedValue.syCode]

        if (style == null) {
            ErrorReporter.trace("STYLE missing in stem")
            return null
        }

        // The registered class must have a primary constructor taking a Context and this view;
        // Kotlin reflection throws if the arguments do not match its parameters.
        val item = FeatureTypeRegistry.featureTypes[style]?.primaryConstructor?.call(context, this) ?: run {
            ErrorReporter.trace("No list item exists for style ID $style")
            return null
        }

        // A result that is neither an AlertsToggleItem nor a LayoutContainer makes the cast throw;
        // every accepted row is stretched to full width.
        return (item as? MembersMenuView.AlertsToggleItem ?: item as LayoutContainer).apply {
            percentWidth = WidthFraction.Full.value
        }
    }
}
