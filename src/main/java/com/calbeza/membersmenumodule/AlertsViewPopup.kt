/*
 * Shows a popup listing a member's event alerts, grouped by classification. createChildren starts
 * a fetch from AlertsAPI, and showAlertsFor then builds a ClassificationItemView header followed
 * by its SubscriptionRowView rows inside contentList, which sits in scrollContainer. Removing a
 * row records its subscriber id in pendingSubscriptions and animates the row away, and the header
 * follows once no other row of that classification remains. unsubscribeAll sends all recorded
 * removals in one call, on show, on close and before navigating to a tapped alert. In-play alerts
 * are resolved by subscribing to an overview topic and searching its stem tree for the matching
 * event.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.data.CompositeStem
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.AnimationGroup
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.Easings3
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.PopupComponent
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ScrollContainer
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.TweenAnimation
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.util.CountdownTimer
import com.calbeza.gen6.util.ModuleName
import com.calbeza.pushnotificationslib.AlertsAPI
import com.calbeza.pushnotificationslib.EventAlertsResponse
import com.calbeza.sportsbook.App

class AlertsViewPopup(context: Context): LayoutContainer(context), PopupComponent, MembersMenuListener2, EventAlertHandler {

    /**
     * Subscriber ids waiting for removal, keyed by the classification id as a string; they build
     * up until unsubscribeAll sends them and clears the map.
     */
    private var pendingSubscriptions: MutableMap<String, MutableList<Long>> = mutableMapOf()
    var delegate: ItemActionListener? = null

    private companion object {
        val textStyle by lazy {
            TextStyle(Typeface.DEFAULT, 13f, ThemeColors.gunmetal, Gravity.Center)
        }
    }

    /**
     * Does nothing when the row lacks a subscription or classification id. The empty-list check
     * only runs if the classification header is actually collapsed.
     */
    override fun onEventAlertUpdate(item: SubscriptionRowView) {
        val sub = item.subscription
        val clsID = item.classificationId
        if (sub != null && clsID != null) {
            val pending = pendingSubscriptions[clsID.toString()] ?: mutableListOf()
            pending.add(sub.subscriberId)
            pendingSubscriptions[clsID.toString()] = pending
            expandSubscriptionItem(item)
            expandClassification(clsID, item) {
                if (contentList.children.count() == 0) {
                    delegate?.onDismiss()
                    showNoAlerts()
                }
            }
        }
    }

    /**
     * Pending removals are flushed before leaving; navigation waits 0.5 s, and in-play alerts take
     * the topic lookup path instead of direct navigation.
     */
    override fun onEventAlertSubscription(subscription: EventAlertsResponse.EventAlertClassification.EventAlertSubscription) {
        unsubscribeAll()
        MenuStateHolder.state?.onPrimaryAction()
        after(0.5f) {
            if (subscription.isInPlay) {
                handleInPlayPush(subscription.pageData)
            } else {
                Navigator.instance.navigateTo(subscription.pageData)
            }
        }
    }

    private val scrollContainer = ScrollContainer(context)

    /**
     * Inserted at index 1, just after the header; it takes the scroll container's height while
     * that container is excluded from layout, so the message fills its space; it fades in as the
     * clear-all button fades out over 0.3 s.
     */
    private fun showNoAlerts() {
        val no = ContextualView(context).apply {
            textFormat = textStyle
            onChanged("noalerts", ModuleName.MembersMenuModule)
            alpha = 0f
            scrollContainer.includeInLayout = false
            height = scrollContainer.height
            percentWidth = WidthFraction.Full.value
            this@AlertsViewPopup.insertChild(this, 1)
        }

        AnimationGroup(Easings3.easeInOutCubic, 0.3f, 0f,
            tween({ no.alpha = it }, { 0f }, { 1f }),
            tween({ header.clearAllButton.alpha = it }, { 1f }, { 0f })
        )
    }

    /**
     * Slides up from the screen's bottom edge to the vertical centre; before measurement the
     * height is taken as 535, matching the scroll cap, so with heightDp 800 the popup stops at y
     * 132.5.
     */
    override val showAnimation: TweenAnimation
        get() {
            val endY = App.heightDp
            val startY = if (height == 0f) 535f else height
            return tween({ y = it }, { endY }, { (endY-startY)/2 }, easing = Easings3.easeOutCubic)
        }

    /**
     * Everything is removed server-side in one call, so nothing goes into pendingSubscriptions;
     * onDismiss fires at once and again from the callback once the list empties.
     */
    override fun onClearAll() {
        AlertsAPI.instance.removeAllEventAlerts()
        contentList.children.forEach { child ->
            (child as? SubscriptionRowView)?.let {
                expandSubscriptionItem(it)
            }
            (child as? ClassificationItemView)?.let {
                expandClassificationSection(it) {
                    if (contentList.children.count() == 0) {
                        delegate?.onDismiss()
                        showNoAlerts()
                    }
                }
            }
        }
        delegate?.onDismiss()
    }

    private val header: MembersMenuBar = MembersMenuBar(context, this)
    private val contentList: LayoutContainer = LayoutContainer(context)

    /**
     * The App observer parks the popup at y = screen height (off-screen) and supplies the sizes
     * below; if it has not run by the time they are read, maxH and localHeight stay 0.
     */
    override fun createChildren() {
        markTransparent()
        layout = verticalLayout()
        var maxH = 0f
        var localHeight = 0f
        App.addObserver(this) {
            y = it.heightDp
            maxH = it.usableWidth - 20
            localHeight = it.heightDp - 200
        }
        header.percentWidth = WidthFraction.Full.value
        header.clearAllButton.userInteractionEnabled = false
        appendChild(header)
        contentList.percentWidth = WidthFraction.Full.value
        contentList.layout = verticalLayout()
        contentList.alpha = 0f
        appendChild(scrollContainer)
        scrollContainer.percentWidth = WidthFraction.Full.value
        scrollContainer.appendChild(contentList)
        // Width is usable width minus 20, capped at 450: usableWidth 400 gives 380, usableWidth
        // 600 gives 450.
        width = if (maxH > 450f) 450f else maxH.toFloat()
        scrollContainer.height = if (localHeight > 535f) 535f else localHeight

        // Alerts are shown no earlier than when the wait timer fires.
        var alertsData: EventAlertsResponse? = null
        // Whichever finishes later, this timer or the fetch, displays the data, so the alerts
        // appear no sooner than 500 ms; if the timer fires first, alertsData is still null and it
        // just stops.
        val waitTimer = CountdownTimer(500).apply {
            onTick = {
                alertsData?.let { showAlertsFor(it) }
                stop()
            }
        }
        waitTimer.start()

        // The spinner only appears if the alerts take longer than the load timer.
        val loadTimer = CountdownTimer(800).apply {
            // The spinner is added transparent, centred both ways and faded in over 0.25 s;
            // showAlertsFor detaches it.
            onTick = {
                loadingView.alpha = 0f
                appendChild(loadingView)
                ValidatedLayout.alignOps.align(this@AlertsViewPopup, loadingView)
                ValidatedLayout.alignOps.centerVertically(this@AlertsViewPopup, loadingView)
                tween({ loadingView.alpha = it }, { 0f }, { 1f }, 0.25f)
            }
        }
        loadTimer.start()

        // Stopping loadTimer here keeps the spinner from appearing when data arrives within 800
        // ms.
        AlertsAPI.instance.fetchEventAlerts { data ->
            alertsData = data
            loadTimer.stop()

            if (!waitTimer.isRunning) {
                showAlertsFor(data)
            }
        }
    }

    private var loadingView = ArrowSpinner(context)

    /**
     * Rows follow their header in response order; clear-all is enabled only now, and the list
     * fades in over 0.2 s after a 0.5 s wait.
     */
    private fun showAlertsFor(response: EventAlertsResponse) {
        loadingView.detach()
        header.clearAllButton.userInteractionEnabled = true
        run {
            response.classifications.forEach { classification ->
                val classificationId = classification.id
                ClassificationItemView(context).apply {
                    percentWidth = WidthFraction.Full.value
                    this.classificationId = classificationId
                    text = classification.name
                    contentList.appendChild(this)
                }
                classification.subscriptions.forEach {
                    SubscriptionRowView(context, this@AlertsViewPopup).apply {
                        this.classificationId = classificationId
                        subscription = it
                        contentList.appendChild(this)
                        contentList.markLayoutDirty()
                    }
                }
            }
        }
        after(0.5f) {
            tween({ contentList.alpha = it }, { 0f }, { 1f }, 0.2f)
        }
    }

    /**
     * Background is a steel rounded rectangle with radius 4.
     */
    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRoundRect(rect, ThemeColors.steel, 4f)
    }

    /**
     * Returns without calling cbk while any other row still has this classification id, since rows
     * collapsing elsewhere stay children until their animation detaches them. first throws if no
     * header with this id is present.
     */
    private fun expandClassification(classification: Int, highlighted: SubscriptionRowView, cbk: (()->Unit)?) {
        val siblings = contentList.children.filter { it != highlighted }
        siblings.forEach { subscriptionItem ->
            (subscriptionItem as? SubscriptionRowView)?.let {
                if (it.classificationId == classification) return
            }
        }
        val section = contentList.children.first { (it as? ClassificationItemView)?.classificationId == classification }
        (section as? ClassificationItemView)?.let {
            expandClassificationSection(it, cbk)
        }
    }

    /**
     * Height shrinks to 0 and alpha drops to 0 over 0.3 s; detach and the callback run when the
     * height tween completes.
     */
    private fun expandClassificationSection(i: ClassificationItemView, cbk: (()->Unit)?) {
        AnimationGroup(Easings3.easeInOutCubic, 0.3f, 0.3f,
            tween({ h -> i.height = h; i.markLayoutDirty() }, { i.height }, { 0f }, 0.3f, Easings3.easeInOutCubic).onComplete {
                i.detach()
                cbk?.invoke()
            },
            tween({ i.alpha = it }, { 1f }, { 0f }, 0.3f)
        )
    }

    /**
     * Same collapse as for a header, but with no callback and no delay argument.
     */
    private fun expandSubscriptionItem(b: SubscriptionRowView) {
        AnimationGroup(Easings3.easeInOutCubic, 0.3f, animations = *arrayOf(
            tween({ h -> b.height = h; b.markLayoutDirty() }, { b.height }, { 0f }, 0.3f, Easings3.easeInOutCubic).onComplete {
                b.detach()
            },
            tween({ b.alpha = it }, { 1f }, { 0f }, 0.3f)
        ))
    }

    /**
     * Reading this removes the App observer, then slides from the centred position down to the
     * screen's bottom edge.
     */
    override val hideAnimation: TweenAnimation
        get() {
            val height = App.heightDp
            App.removeObserver(this)
            return tween({ y = it }, { (height - this@AlertsViewPopup.height)/2 }, { height }, easing = Easings3.easeOutCubic)
        }

    /**
     * Opening the popup flushes any removals left from a previous session.
     */
    override fun show() {
        unsubscribeAll()
    }

    override fun onClose() {
        unsubscribeAll()
    }

    // Keeps the popup horizontally centred in its parent.
    override fun onLayoutRequested() {
        // Shifts the parent up by its top padding, but only when that padding is nonzero, since
        // -0f equals 0f in this comparison.
        super.onLayoutRequested()
        (parent as? ValidatedLayout)?.let { container ->
            val offsetY = -container.paddingTop.toFloat()
            if (offsetY != -0f) {
                container.y = offsetY
            }
            x = container.width / 2 - width / 2
        }
    }

    /**
     * delegate.onSelect is called every time, even with nothing to send; the API is called only
     * for a non-empty map.
     */
    private fun unsubscribeAll() {
        delegate?.onSelect()
        if (pendingSubscriptions.size > 0) {
            AlertsAPI.instance.removeEventAlerts(pendingSubscriptions)
        }
        pendingSubscriptions.clear()
    }

    /**
     * The classification id is everything after the first 'C', so "abcC12" gives "12"; with no 'C'
     * it is traced and "1" is used.
     */
    private fun handleInPlayPush(topic: String) {
        val cid =
            topic.indexOf('C').let { if (it == -1) {
                ErrorReporter.trace("Unable to get Classification ID for " +
                        "In-Play event from members push notification", topic
                )
                "1"
            } else {
                topic.substring(it + 1, topic.length)
            }}

        // The callback receives the topic name, which is then resolved from the stem store.
        DataRegistry.dispatcher.subscribe(
            "OVInPlay_${DataRegistry.user.languageId}_${DataRegistry.userSettings.zoneId}"
        ) { t ->
            subscribeInPlayTopic(cid, topic, t)
        }
    }

    /**
     * For each visible child whose Id equals cid, it searches for an overview topic and navigates
     * to pageData plus "+OC;IT=<overview>;" with '/' replaced by '#', returning on the first
     * success; each matching child with no overview is traced.
     */
    private fun subscribeInPlayTopic(cid: String, pageData: String, t: String) {
        val topic = DataRegistry.stemStore.getStem(t)

        if (topic == null) {
            ErrorReporter.trace(
                "Unable to get OV topic for " +
                        "OVInPlay_${DataRegistry.user.languageId} _ ${DataRegistry.userSettings.zoneId}"
            )
        } else {
            topic.visibleChildren.forEach {
                if (it.data.getString(HashedValue.Id) == cid) {
                    findOverviewTopic(it, pageData)?.let { overview ->
                        Navigator.navigateTo("$pageData+OC;IT=$overview;".replace("/", "#"))
                        return
                    } ?: ErrorReporter.trace("Unable to send user to In-Play event from members push notification", pageData)
                }
            }
        }
    }

    /**
     * Depth-first over visible children: a CompositeStem whose code label forms pageData as
     * "#IP#EV<label>" yields "OV" plus its Id (empty if the Id is null); otherwise the child is
     * searched, and null means no match.
     */
    private fun findOverviewTopic(current: Stem, pageData: String): String? {
        current.visibleChildren.forEach {
            (it as? CompositeStem)?.let { composite ->
                if (pageData == "#IP#EV${composite.getCodeLabel()}") {
                    return "OV${it.data.getString(HashedValue.Id)?.let{it} ?: ""}"
                }
            }
            val result = findOverviewTopic(it, pageData)
            if (result != null) return result
        }
        return null
    }

}
