/*
 * Builds a scrolling A-to-Z classification menu with an optional popular section above it, and
 * shrinks the view to a short header around the selected item. A subscription on the data
 * dispatcher refills AtoZMenuView from the received stem and rebuilds the popular list from stored
 * visit counts. It then moves favourites up and re-selects any active item after the next layout.
 * Taps from either menu go through setActiveItem, which swaps the header image and colour wash,
 * asks the delegate for a page and picks a contract animation. The expand methods reverse that,
 * and all paths share activeItem, pendingItem, contracted and noAnimation.
 */
package com.calbeza.atozmenumodule

import android.content.Context
import android.view.View
import com.calbeza.activitylimitmodule.ActivityLimitController
import com.calbeza.cardstack.CardStack
import com.calbeza.gen6.data.ClassificationPreferences
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.AnimationGroup
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.BitmapView
import com.calbeza.gen6.ui.Easings3
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ScrollContainer
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TweenAnimation
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.ui.horizontalLayout
import com.calbeza.gen6.ui.toPixels
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.util.Haptics
import com.calbeza.gen6.util.StringPreferenceKey
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.mainmodule.SportsMenuCard
import com.calbeza.sportsbook.App
import app.theme.ThemeColors

/**
 * This view is set as the delegate of the all-sports menu, of each group container and of the
 * popular section, so taps in any of them return through onItemSelected or
 * onClassificationClicked.
 */
class AtoZMenuView2(context: Context) : LayoutContainer(context), SelectionListener, ClassificationClickListener {

    companion object {
        /**
         * Added to the top inset to give the collapsed height and the bottom edge of the header
         * image; with a top inset of 24 the collapsed view is 104 tall.
         */
        const val SCROLL_PADDING = 80
        /**
         * Both codes are compared in setActiveItem with the value HashedValue.b returns for the
         * chosen stem, and either match loads the same header image.
         */
        private const val OLYMPICS_CODE = "SE21"
        private const val ALT_SPORT_CODE = "SE19"
    }

    var delegate: AtoZMenuCallback? = null
    /**
     * Copy of the app's top inset, used as the cross's y after each layout and as the base of the
     * collapsed height in animateContractWithParent.
     */
    private var crossY = 0f
    private var headerBackground: BitmapView? = null
    /**
     * Kept across data refreshes so the subscription can reselect the same row in the rebuilt
     * menu.
     */
    private var activeItem: ClassificationItem? = null
    /**
     * The matching row in the other menu whose text format was updated on selection; setActiveItem
     * resets it when a different item becomes active.
     */
    internal var pendingItem: ClassificationItem? = null
    private var animator: AnimationGroup? = null
    /**
     * Set by collapseActiveItem so that the expand methods leave the cross hidden until the next
     * selection clears it.
     */
    private var crossHidden = false
    /**
     * One-shot flag: the contract methods jump straight to the end state when it is set and clear
     * it again.
     */
    var noAnimation = false
    /**
     * Painted by paintGraphics; iron is the resting colour that the expand path and setActiveItem
     * restore.
     */
    private var backgroundColour: ArgbColor = ThemeColors.iron
    private var activeStemKey = ""
    /**
     * Comma-separated topic keys of up to six popular items, rebuilt by refreshPopularMenu and
     * handed to the delegate by saveUnderlyingKeys.
     */
    private var favouriteKeys = ""
    private var animationSpeed = 0.5f
    private val interpolator: (Float) -> Float = Easings3.easeInOutCubic

    /**
     * Candidates for the popular section with their counts, rebuilt from scratch on each data
     * update.
     */
    private var popularItems = arrayListOf<PopularClassification>()
    /**
     * The setter passes the same list on to allSportsMenu, so both views read one list.
     */
    var favouriteClassifications = ArrayList<String>()
        set(value) {
            allSportsMenu.favouriteClassifications = value
            field = value
        }
    /**
     * Visit counts keyed by the value HashedValue.b returns for a stem; recordFavourite writes the
     * whole map to preferences after each change.
     */
    var popularClassifications: MutableMap<String, Int> = LinkedHashMap()

    internal val allSportsMenu by lazy { AtoZMenuView(context) }
    internal val popularMenu by lazy { PopularSectionView(context) }
    private val cross by lazy { CrossIconView(context) }
    private val scroller by lazy { ScrollContainer(context) }
    internal val scrollableContent by lazy { LayoutContainer(context) }
    /**
     * Appended after the scroller in createChildren, so it sits above the scrolled content.
     */
    private val statusBarCover by lazy { AtoZFadeView(context) }

    /**
     * Favouriting is turned off while the view is contracted and back on when it expands.
     */
    var contracted = false
        set(value) {
            allSportsMenu.canFavourite = !value
            field = value
        }

    /**
     * Sets up the fixed child tree once: scroller holding scrollableContent, then the status bar
     * cover, with the menus added later by the data subscription.
     */
    override fun createChildren() {
        layout = verticalLayout()
        percentWidth = WidthFraction.Full.value
        ActivityLimitController.getInstance().addDelegate(allSportsMenu)

        // Runs on each app metrics change, reapplying insets, widths and heights so layout follows
        // rotation or inset changes.
        App.addObserver(this) {
            scrollableContent.layout = verticalLayout(0f, it.topInset, 10f, 30f)
            crossY = it.topInset
            notifyPather()
            scrollableContent.percentWidth = WidthFraction.Full.value
            scroller.percentWidth = WidthFraction.Full.value
            // A contracted view keeps its short height; otherwise it takes the app height less 51,
            // e.g. 800 becomes 749.
            if (!contracted) height = it.heightDp - 51
            scroller.height = height
            // On narrow screens (usable width under 768) the header image shifts 150 right. This
            // matches setHeaderBackgroundImage, so the image stays aligned when the insets change.
            val extraX = if (it.usableWidth < 768f) 150f else 0f
            headerBackground?.apply {
                x = this@AtoZMenuView2.x - width + this@AtoZMenuView2.width + extraX
                y = this@AtoZMenuView2.y - height + (it.topInset + SCROLL_PADDING)
            }
        }

        scroller.appendChild(scrollableContent)
        appendChild(scroller)
        subscribeToTopics()
        appendChild(statusBarCover)
    }

    /**
     * The callback rebuilds the menus on every update of the subscribed topic, so it must tolerate
     * being run many times.
     */
    fun subscribeToTopics() {
        DataRegistry.dispatcher.subscribe("#AL#") { topic ->
            val stem = DataRegistry.stemStore.getStem(topic) ?: return@subscribe
            // Stored counts and favourites are reloaded only once the validator reports ready;
            // before that the in-memory values are reused.
            if (DataRegistry.validator.isReady()) {
                popularClassifications = ClassificationPreferences.loadPopularClassifications()
                favouriteClassifications = ClassificationPreferences.loadFavouriteClassifications()
            }
            populateAllSports(stem)
            // With no stored counts the popular section is not rebuilt, and any earlier one stays
            // as it was.
            if (popularClassifications.size > 0) {
                popularItems = arrayListOf()
                // Walks two levels of the new stem and collects every stem that has a stored
                // count.
                stem.addStemTree()
                refreshPopularMenu()
            }
            // If an item was active when the data refreshed, its row in the rebuilt menu is
            // preselected after the next layout, which restores the contracted state without
            // animation.
            activeItem?.let { item ->
                noAnimation = true
                if (item.isPopular) {
                    popularMenu.postLayout = SelectPreselectedItemAction(this, item, item.stem ?: stem)
                } else {
                    scrollableContent.postLayout = SelectItemInOpenGroupAction(this, item)
                }
            }
            // Favourites are moved directly below the items that cannot be favourited
            val menuChildren = allSportsMenu.children
            // Favourites go after the first row plus the unfavouritable rows; with 3 such rows the
            // first favourite lands at index 4, the next at 5.
            var i = 1 + allSportsMenu.unfavouritableItemCount
            // Outer loop over favourites keeps their stored order in the menu, not the menu's
            // order.
            for (favouriteId in favouriteClassifications) {
                for (ch in menuChildren) {
                    (ch as? ClassificationItem)?.let { child ->
                        val stemId = child.stem?.data?.let { HashedValue.b(it) }
                        if (stemId == favouriteId) {
                            child.enableFavourite()
                            child.detach()
                            allSportsMenu.insertChild(child, i)
                            i++
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes the delegate before detaching so the controller no longer calls into this menu.
     */
    override fun detach() {
        // Undoes the registration made in createChildren.
        ActivityLimitController.getInstance().removeDelegate(allSportsMenu)
        super.detach()
    }

    /**
     * The cross is excluded from layout, so its y is reapplied and it is raised above the content
     * after each layout pass.
     */
    override fun updateLayout() {
        super.updateLayout()
        cross.y = crossY
        cross.bringToFront()
    }

    /**
     * Selection from the all-sports menu; a visit is only recorded if the item is active after
     * setActiveItem runs.
     */
    override fun onItemSelected(item: ClassificationItem) {
        crossHidden = false
        setActiveItem(item)
        val stem = item.stem ?: return
        if (item.active) recordFavourite(stem)
        for (child in allSportsMenu.children) {
            (child as? ClassificationItem)?.let { c ->
                val stemId = c.stem?.data?.let { HashedValue.b(it) }
                // Rows whose key equals the stem's linked id get the selected text format and
                // become pendingItem.
                if (stemId == stem.data.getString(HashedValue.linkedId)) {
                    c.updateTextFormat()
                    pendingItem = c
                }
            }
        }
    }

    /**
     * Same as onItemSelected, but the visit is recorded before setActiveItem and the popular
     * section is searched for the linked row.
     */
    override fun onClassificationClicked(item: ClassificationItem) {
        val stem = item.stem ?: return
        if (item.active) recordFavourite(stem)
        crossHidden = false
        setActiveItem(item)
        for (child in popularMenu.children) {
            (child as? ClassificationItem)?.let { c ->
                val stemId = c.stem?.data?.let { HashedValue.b(it) }
                if (stemId == stem.data.getString(HashedValue.linkedId)) {
                    c.updateTextFormat()
                    pendingItem = c
                }
            }
        }
    }

    /**
     * Stems without a sport id are not counted. A missing key starts at 1, an existing count of 1
     * becomes 2, and the whole map is then saved.
     */
    private fun recordFavourite(stem: Stem) {
        if (stem.data.getString(HashedValue.sportId) == null) return
        val userRegionSportId = HashedValue.b(stem.data)
        if (userRegionSportId != null) {
            val existingCount = popularClassifications[userRegionSportId]
            if (existingCount != null) {
                popularClassifications[userRegionSportId] = existingCount + 1
            } else {
                popularClassifications[userRegionSportId] = 1
            }
            addPopularStem(stem)
            UserPreferences.putIntMap(
                StringPreferenceKey.FREQUENTLY_VISITED,
                popularClassifications
            )
        }
    }

    /**
     * Only stems with a stored count qualify. A stem already in the list has its count raised by
     * one; otherwise it is added with the stored count.
     */
    private fun addPopularStem(stem: Stem) {
        val userRegionSportId = HashedValue.b(stem.data)
        val count = popularClassifications[userRegionSportId ?: ""] ?: return
        for (popular in popularItems) {
            if (popular.stem == stem) {
                popular.count++
                return
            }
        }
        popularItems.add(PopularClassification(stem, count))
    }

    /**
     * With no candidates only a layout pass is requested; otherwise the section is attached,
     * sorted by count and refilled.
     */
    private fun refreshPopularMenu() {
        if (popularItems.size == 0) {
            scrollableContent.notifyPather()
            return
        }
        ensurePopularMenuAttached()
        // Sorting by count descending makes the first six the most visited.
        popularItems.sortByDescending { it.count }

        // Only the first six items by count are inserted, at positions 0 to 5, and their keys are
        // listed with a comma between each.
        var count = 0
        favouriteKeys = ""
        for (item in popularItems) {
            count++
            if (count > 6) break
            popularMenu.addPopularStem(item.stem, count - 1)
            if (count > 1) favouriteKeys = favouriteKeys + ","
            favouriteKeys = favouriteKeys + item.stem.data.getString(HashedValue.topicKey)
        }

        // Rows left from an earlier, longer fill are detached until six remain.
        while (popularMenu.children.count() > 6) {
            (popularMenu.children.last() as ValidatedLayout).detach()
        }
    }

    /**
     * Reattaches and refills the all-sports menu from the stem, then counts its leading
     * unfavouritable rows.
     */
    private fun populateAllSports(stem: Stem) {
        layout = verticalLayout()
        allSportsMenu.stem = null
        allSportsMenu.activeStem = stem
        allSportsMenu.delegate = this
        allSportsMenu.percentWidth = WidthFraction.Full.value
        scrollableContent.appendChild(allSportsMenu)
        allSportsMenu.populate(stem)
        val menuChildren = allSportsMenu.children
        // Counts the leading entries that are not hidden and either have no sport id or an "SE" id
        var unfavouritableCount = 0
        // Example: children [A without sport id, B whose id starts "SE", C whose id does not] give
        // a count of 2, stopping at C; suppressed children are skipped without stopping.
        for (child in stem.children) {
            if (child.data.getString(HashedValue.suppressed) != "1") {
                if (child.data.getString(HashedValue.sportId) != null) {
                    val classificationId = HashedValue.b(child.data)
                    if (classificationId == null || !classificationId.startsWith("SE")) break
                }
                unfavouritableCount++
            }
        }
        allSportsMenu.unfavouritableItemCount = unfavouritableCount
        // Each group builds its children and reports taps here through its container.
        for (view in menuChildren) {
            val group = view as? AtoZMenu ?: continue
            group.buildChildren()
            group.container.delegate = this
        }
        // The scroller is laid out again once the validator is ready, so its content size covers
        // the refilled menu.
        DataRegistry.validator.whenReady { scroller.updateLayout() }
    }

    /**
     * Central selection handler: resets the previous item, then either reopens the menu for an
     * inactive item or contracts around an active one and requests its page.
     */
    private fun setActiveItem(item: ClassificationItem) {
        // The previous item and pendingItem are reset only when the new item's key differs from
        // the current one.
        if (activeItem != null) {
            val stemKey = item.stem?.data?.let { HashedValue.b(it) }
            val currentKey = activeItem?.stem?.data?.let { HashedValue.b(it) }
            if (stemKey != currentKey) {
                pendingItem?.resetTextFormat()
                pendingItem?.collapseUnderline()
                pendingItem?.resetAnimation()
                activeItem?.resetTextFormat()
                activeItem?.collapseUnderline()
                activeItem?.resetAnimation()
                (activeItem?.parent?.parent as? AtoZMenu)?.apply {
                    activeItem?.x = 35f
                    container.alpha = 1f
                    button.alpha = 1f
                    for (ch in container.children) {
                        if (ch != activeItem) (ch as View).alpha = 1f
                    }
                }
            }
        }

        val stem = item.stem
        // Items whose stem key is classificationGroup use the animations that also move the parent
        // group.
        val hasChildren = stem?.key == HashedValue.classificationGroup

        // An inactive item clears the selection, schedules the show or hide after layout,
        // refreshes the popular list and adds the cross once.
        if (!item.active) {
            selection.id = null
            scrollableContent.postLayout = ShowOrHideAction(hasChildren, item, this)
            refreshPopularMenu()
            if (!childList.contains(cross)) {
                // The cross is kept out of layout and positioned by updateLayout; tapping it runs
                // closeActiveItem.
                cross.includeInLayout = false
                cross.tapHandler = { closeActiveItem() }
                appendChild(cross)
                notifyPather()
            }
            return
        }

        // Switching to another classification drops the header image and deactivates the old item;
        // reselecting the same one fades the header back in.
        if (item.classificationId != activeItem?.classificationId) {
            clearHeaderBackground()
            activeItem?.active = false
        } else {
            fadeHeaderIn()
        }

        val stemId = item.stem?.data?.let { HashedValue.b(it) }
        if (stemId == ALT_SPORT_CODE) {
            setHeaderBackgroundImage("atozmenumodule/olympics.jpeg")
        } else {
            val s4 = item.stem?.data?.let { HashedValue.b(it) }
            if (s4 == OLYMPICS_CODE) {
                setHeaderBackgroundImage("atozmenumodule/olympics.jpeg")
            }
        }

        activeItem = item

        // A zero content height means no layout has happened yet, so the contraction is deferred
        // to a post-layout action.
        if (scrollableContent.height == 0f) {
            scrollableContent.postLayout = ShowOrHideAlternateAction(hasChildren, item, this)
        } else {
            if (hasChildren && !item.isPopular) animateContractWithParent()
            else animateContract()
        }

        // An item with its own colour hides the status bar cover and washes in that colour;
        // otherwise a non-iron wash goes back to iron.
        val c = activeItem?.backgroundColour
        if (c != null) {
            statusBarCover.animateAlpha(false)
            setBackgroundColorWash(c)
        } else if (backgroundColour != ThemeColors.iron) {
            statusBarCover.animateAlpha(true)
            setBackgroundColorWash(ThemeColors.iron)
        }

        // Without page data the method returns here, and neither the delegate nor activeStemKey is
        // updated.
        val classificationId = item.stem?.data?.let { HashedValue.readPageData(it) } ?: return
        delegate?.onPageRequested(classificationId)
        activeStemKey = classificationId
    }

    /**
     * Deactivates the current item and either reruns setActiveItem on it, when contracted, or
     * scrolls to the top.
     */
    fun collapseActiveItem() {
        activeItem?.let { item ->
            item.active = false
            item.resetAnimation()
            item.resetTextFormat()
            if (contracted) setActiveItem(item)
            else scrollToTop()
            cross.visible = false
            crossHidden = true
            pendingItem?.resetTextFormat()
        } ?: scrollToTop()
    }

    /**
     * Cross tap handler: keeps the scroll position, reactivates the current item and runs the
     * active branch of setActiveItem before notifying the delegate.
     */
    private fun closeActiveItem() {
        val x = scroller.contentOffset.x.toInt()
        val y = scroller.contentOffset.y.toInt()
        // Only y goes through ValidatedLayout.toPixels before scrollTo.
        scroller.scrollTo(x, ValidatedLayout.toPixels(y.toFloat()).toInt())
        activeItem?.let { item ->
            item.active = true
            item.updateTextFormat()
            item.expandUnderline()
            setActiveItem(item)
            Haptics.selection(item)
            delegate?.onSwipe(CardStack.NavigationDirection.AtoZMenuClose)
        }
    }

    private fun scrollToTop() {
        scroller.scrollTo(0, 0)
    }

    /**
     * Slides the content so the active item's title ends at titleTextY while other rows fade and
     * the view shrinks to the collapsed height.
     */
    internal fun animateContract() {
        contracted = true
        val item = activeItem ?: return
        item.animateLabel(false)
        item.alpha = 1f
        val f2 = if (item.isPopular) 0f else popularMenu.height + 0f
        val adjustedY = item.y - scroller.contentOffset.y
        // Example: titleTextY 100, popular height 200, item.y 600, scroll offset 300 give
        // adjustedY 300 and contentY −400, so −400 + 200 + 600 − 300 puts the item at 100.
        val contentY = item.titleTextY - f2 - adjustedY
        animator?.start()
        // Touch and scrolling stay off until the animation completes or the immediate path
        // finishes.
        scrollableContent.userInteractionEnabled = false
        scroller.scrollEnabled = false

        if (!contracted) return
        val targetHeight = App.topInset + SCROLL_PADDING
        // The immediate path sets every end value the tweens would reach, including the scroller
        // height.
        if (noAnimation) {
            noAnimation = false
            scrollableContent.y = contentY
            cross.alpha = 0f
            for (child in allSportsMenu.children) if (child != item) (child as View).alpha = 0f
            for (child in popularMenu.children) if (child != item) (child as View).alpha = 0f
            scrollableContent.userInteractionEnabled = true
            height = targetHeight
            scroller.height = targetHeight
            return
        }

        // The current height is captured so the height tween starts from the value before
        // contraction.
        val h = height
        // The scroller height and user interaction are restored only in the completion of the
        // fading tween.
        animator = AnimationGroup(
            interpolator, animationSpeed,
            null, *arrayOf(
                tween({ scrollableContent.y = it }, { 0f }, { contentY }),
                tween({ height = it }, { h }, { targetHeight }),
                tween({ cross.alpha = it }, { 1f }, { 0f }),
                tween({ v ->
                    for (child in allSportsMenu.children) if (child != item) (child as View).alpha = v
                    for (child in popularMenu.children) if (child != item) (child as View).alpha = v
                }, { 1f }, { 0f }).onComplete {
                    scrollableContent.userInteractionEnabled = true
                    height = targetHeight
                    scroller.height = targetHeight
                }
            )
        )
    }

    /**
     * Variant for an item inside a group: the target position includes the group's y and its
     * button height, and the item slides from x 35 to 0.
     */
    internal fun animateContractWithParent() {
        contracted = true
        val item = activeItem ?: return
        item.animateLabel(false)
        item.alpha = 1f
        val contentOffsetY = scroller.contentOffset.y
        val f2 = if (item.isPopular) 0f else popularMenu.height + 0f
        val targetHeight = crossY + SCROLL_PADDING
        // Returns when the item is not inside an AtoZMenu, with contracted already set.
        val parentContainer = item.parent?.parent as? AtoZMenu ?: return
        val parentTop = parentContainer.y
        val itemTop = item.y + parentTop
        val itemBottom = parentContainer.button.height + itemTop
        val titleY = item.titleTextY
        val adjustedDelta = itemBottom - contentOffsetY
        // Example: group y 400, item.y 100, button height 50 give itemBottom 550; with offset 300,
        // titleTextY 100 and popular height 200, contentY2 is −350.
        val contentY2 = titleY - f2 - adjustedDelta
        animator?.start()
        scroller.scrollEnabled = false

        // The immediate path opens a closed group with a very short duration and sets item.x to 0
        // again after that delay.
        if (noAnimation) {
            noAnimation = false
            // The scroll offset is folded into the content y so the offset can be reset to zero.
            scrollableContent.y = contentY2 - scroller.contentOffset.y
            scroller.contentOffset.y = 0f
            cross.alpha = 0f
            for (child in allSportsMenu.children) if (child != item) (child as View).alpha = 0f
            parentContainer.alpha = 1f
            if (!parentContainer.open) {
                parentContainer.animationDuration = 0.01f
                parentContainer.open = true
                after(0.01f) { item.x = 0f }
            }
            item.x = 0f
            item.alpha = 1f
            parentContainer.button.alpha = 0f
            for (child in parentContainer.container.children) if (child != item) (child as View).alpha = 0f
            for (child in popularMenu.children) if (child != item) (child as View).alpha = 0f
            scrollableContent.userInteractionEnabled = true
            height = targetHeight
            scroller.height = targetHeight
            scrollableContent.updateLayout()
            return
        }

        scrollableContent.userInteractionEnabled = false
        val h = height
        animator = AnimationGroup(
            interpolator, animationSpeed,
            null, *arrayOf(
                tween({ scrollableContent.y = it }, { 0f }, { contentY2 }),
                tween({ height = it }, { h }, { targetHeight }),
                tween({ cross.alpha = it }, { 1f }, { 0f }),
                tween({ item.x = it }, { 35f }, { 0f }),
                tween({ v ->
                    for (child in allSportsMenu.children) {
                        // Every all-sports row fades except the active item, which is skipped
                        // unless it is an AtoZMenu, in which case only its button fades.
                        var view: View = child as View
                        if (view == item) {
                            if (view !is AtoZMenu) continue
                            view = view.button
                        }
                        view.alpha = v
                    }
                    // The parent group stays opaque while its button and other rows fade.
                    parentContainer.alpha = 1f
                    parentContainer.button.alpha = v
                    for (child in parentContainer.container.children) if (child != item) (child as View).alpha = v
                    for (child in popularMenu.children) if (child != item) (child as View).alpha = v
                }, { 1f }, { 0f }).onComplete {
                    scrollableContent.userInteractionEnabled = true
                    height = targetHeight
                    scroller.height = targetHeight
                }
            )
        )
    }

    /**
     * Calls the delegate for the open swipe only when an open is pending and no close was handled,
     * then clears both flags.
     */
    internal fun animateExpand() {
        if (!SportsMenuCard.atoZMenuCloseHandled && SportsMenuCard.atoZMenuPending) {
            delegate?.onSwipe(CardStack.NavigationDirection.AtoZMenuOpen)
        }
        SportsMenuCard.atoZMenuCloseHandled = false
        SportsMenuCard.atoZMenuPending = false
        contracted = false
        if (!crossHidden) cross.visible = true
        // The expand methods set the full height before animating, so scrollableContent is
        // measured against it.
        height = App.heightDp - 51
        scroller.height = height
        val item = activeItem ?: return
        item.collapseUnderline()
        // Example: content 2000 and scroller 749 give maxScroll 1251; item.y 1500, titleTextY 100
        // and f2 200 clamp to 1251, so contentStart is 100 − 449 = −349.
        val maxScroll = scrollableContent.height - scroller.height
        val f2 = if (item.isPopular) 0f else popularMenu.height + 0f
        val scrollTarget = Math.max(0f, Math.min(item.y - item.titleTextY + f2, maxScroll))
        val contentStart = item.titleTextY - (item.y - scrollTarget + f2)
        scroller.scrollEnabled = true
        scrollableContent.userInteractionEnabled = false
        // Offset and content y are set first so the item stays in place while content y tweens
        // back to 0.
        scroller.contentOffset.y = scrollTarget
        scrollableContent.y = contentStart
        setBackgroundColorWash(ThemeColors.iron)
        animator?.start()
        animator = AnimationGroup(
            interpolator, animationSpeed,
            null, *arrayOf(
                tween({ scrollableContent.y = it }, { contentStart }, { 0f }, animationSpeed),
                tween({ height = it }, { crossY + SCROLL_PADDING + 25 }, { height }, animationSpeed),
                tween({ cross.alpha = it }, { 0f }, { 1f }, animationSpeed),
                createStatusBarFade(),
                tween({ v ->
                    for (child in allSportsMenu.children) if (child != item) (child as View).alpha = v
                    for (child in popularMenu.children) if (child != item) (child as View).alpha = v
                }, { 0f }, { 1f }, animationSpeed).onComplete {
                    scrollableContent.userInteractionEnabled = true
                    scrollableContent.updateLayout()
                }
            )
        )
    }

    /**
     * Group variant of animateExpand; it leaves the SportsMenuCard flags unchanged and restores
     * the other rows' 35 offset.
     */
    internal fun animateExpandWithParent() {
        contracted = false
        if (!crossHidden) cross.visible = true
        height = App.heightDp - 51
        scroller.height = height
        val item = activeItem ?: return
        item.collapseUnderline()
        scrollableContent.updateLayout()
        val maxScroll = scrollableContent.height - scroller.height
        val f2 = if (item.isPopular) 0f else popularMenu.height + 0f
        val parent = item.parent?.parent as? AtoZMenu ?: return
        // Resets the group's duration to 0.5, undoing the short duration that the immediate
        // contract path may have set, before validating it.
        parent.animationDuration = 0.5f
        parent.validate()
        val y = parent.y + item.y
        val bottom = parent.button.height + y
        // As in animateExpand, but measured from the bottom of the parent's button plus the item's
        // y.
        val scrollTarget = Math.max(0f, Math.min(bottom - item.titleTextY + f2, maxScroll))
        val titleY = item.titleTextY
        val adjustedY = (bottom - scrollTarget + f2)
        val contentStart = titleY - adjustedY
        scroller.scrollEnabled = true
        scroller.contentOffset.y = scrollTarget
        scrollableContent.y = contentStart
        animator?.start()
        scrollableContent.userInteractionEnabled = false
        animator = AnimationGroup(
            interpolator, animationSpeed,
            null, *arrayOf(
                tween({ scrollableContent.y = it }, { contentStart }, { 0f }),
                tween({ height = it }, { crossY + SCROLL_PADDING + 25 }, { height }),
                tween({ cross.alpha = it }, { 0f }, { 1f }),
                tween({ item.x = it }, { 0f }, { 35f }),
                tween({ v ->
                    for (child in allSportsMenu.children) {
                        var view: View = child as View
                        if (view == item) {
                            if (view !is AtoZMenu) continue
                            view = view.button
                        }
                        view.alpha = v
                    }
                    parent.alpha = 1f
                    parent.button.alpha = v
                    for (child in parent.container.children) {
                        if (child != item) {
                            (child as View).alpha = v
                            (child as? ClassificationItem)?.x = 35f
                        }
                    }
                    for (child in popularMenu.children) if (child != item) (child as View).alpha = v
                }, { 0f }, { 1f }).onComplete {
                    scrollableContent.userInteractionEnabled = true
                    scrollableContent.updateLayout()
                }
            )
        )
    }

    /**
     * The popular section is inserted at index 0 only once, and the all-sports heading is set up
     * at the same time.
     */
    private fun ensurePopularMenuAttached() {
        if (!scrollableContent.children.contains(popularMenu)) {
            allSportsMenu.setupHeading()
            popularMenu.delegate = this
            scrollableContent.insertChild(popularMenu, 0)
        }
    }

    /**
     * Fades the header image out over 0.2 as part of the expand group.
     */
    private fun createStatusBarFade(): TweenAnimation {
        statusBarCover.animateAlpha(true)
        return tween({ headerBackground?.alpha = it }, { 1f }, { 0f }, 0.2f)
    }

    /**
     * Turns off the cover's fade and detaches the image, so a later fadeHeaderIn does nothing
     * until a new image is set.
     */
    private fun clearHeaderBackground() {
        statusBarCover.fadeEnabled = false
        headerBackground?.detach()
        headerBackground = null
    }

    /**
     * Without a header image this does nothing; otherwise it hides the status bar cover and fades
     * the image from 0 to 1 over 0.3.
     */
    private fun fadeHeaderIn() {
        val hb = headerBackground ?: return
        statusBarCover.animateAlpha(false)
        tween({ hb.alpha = it }, { 0f }, { 1f }, 0.3f, interpolator, 0.2f)
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, backgroundColour)
    }

    /**
     * Redrawing is requested because paintGraphics fills the whole rect with this colour.
     */
    private fun setBackgroundColorWash(value: ArgbColor) {
        backgroundColour = value
        invalidateGraphics()
    }

    /**
     * Example: view x 0, width 400, image width 600, usable width 700 give x −50; image height 300
     * and top inset 24 give y −196, so the bottom meets the collapsed height 104.
     */
    private fun setHeaderBackgroundImage(name: String) {
        clearHeaderBackground()
        statusBarCover.fadeEnabled = true
        val hb = BitmapView(context)
        headerBackground = hb
        hb.includeInLayout = false
        hb.alpha = 0f
        hb.name = name
        hb.height = hb.naturalHeight
        val app = App
        val f = if (app.usableWidth < 768f) 150f else 0f
        hb.x = x - hb.width + width + f
        hb.y = y - hb.height + (app.topInset + SCROLL_PADDING)
        // Inserted at index 0 and kept out of layout, so it draws behind the menu and does not
        // shift it.
        insertChild(hb, 0)
        fadeHeaderIn()
    }

    /**
     * Passes the comma list from the last refreshPopularMenu to the delegate.
     */
    fun saveUnderlyingKeys() {
        delegate?.onTopicSelected(favouriteKeys)
    }

    /**
     * Only the first two levels are visited; a stem met twice has its count raised by
     * addPopularStem.
     */
    private fun Stem.addStemTree() {
        for (topLevelStem in children) {
            addPopularStem(topLevelStem)
            if (topLevelStem.children.size > 0) {
                for (childStem in topLevelStem.children) addPopularStem(childStem)
            }
        }
    }
}
