/*
 * Builds a list of rows from a stem's visible children. It animates rows between a favourites
 * block and the rest of the list when items report being favourited or unfavourited. Rows come
 * from createChildInstance through the container's createChildren, and topContainer is kept at
 * child position 0 to hold the tag line and heading. ClassificationItem rows call back into
 * onAttach, onDetach and onChange. The first two reorder children by animating temporary spacer
 * views together with the row's y, then save favouriteClassifications to user preferences. The
 * slot arithmetic assumes favourite rows sit directly after topContainer.
 */
package com.calbeza.atozmenumodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.activitylimitmodule.ActivityLimitDelegate
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.AnimationGroup
import com.calbeza.gen6.ui.AttributedTextView
import com.calbeza.gen6.ui.Bounds
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.Easings3
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemContainer
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.util.ModuleName
import com.calbeza.gen6.util.StringPreferenceKey
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.sportsbook.App

class AtoZMenuView(context: Context) : StemContainer(context), ExpansionListener, ActivityLimitDelegate {

    /**
     * Receives each row selection forwarded by onChange; when null, selections are dropped.
     */
    var delegate: SelectionListener? = null
    /**
     * Returned by isFavouritingEnabled.
     */
    var canFavourite: Boolean = true

    /**
     * Stem keys of favourited rows, saved to preferences after each change; its size is taken as
     * the number of rows between topContainer and the rest of the list.
     */
    internal var favouriteClassifications = ArrayList<String>()
    /**
     * Added to the favourites count in onDetach when working out the slot a newly favourited row
     * moves to.
     */
    internal var unfavouritableItemCount = 0

    var activeStem: Stem? = null

    private val topContainer: LayoutContainer by lazy { LayoutContainer(context) }
    private val heading: ContextualView by lazy { ContextualView(context) }
    private val tagLine: TagLineView by lazy { TagLineView(context) }

    /**
     * Hidden stems get no row. A stem with visible children becomes a nested AtoZMenu. A leaf
     * without a link key becomes a ClassificationItem, and one with a link key becomes a
     * PopularClassificationItem; both leaf kinds report back to this view.
     */
    override fun createChildInstance(stem: Stem): ValidatedLayout? {
        if (stem.data[HashedValue.hiddenKey()] == "1") return null
        return if (stem.visibleChildren.count() > 0) {
            AtoZMenu(context).apply { percentWidth = WidthFraction.Full.value }
        } else if (stem.data[HashedValue.linkKey()] == null) {
            ClassificationItem(context).apply {
                percentWidth = WidthFraction.Full.value
                animateLabel(true)
                delegate = this@AtoZMenuView
            }
        } else {
            PopularClassificationItem(context).apply {
                percentWidth = WidthFraction.Full.value
                animateLabel(true)
                delegate = this@AtoZMenuView
            }
        }
    }

    override fun onAttach(classification: ClassificationItem) {
        // Taken before the key is removed below, so it equals the number of favourites left once
        // this row leaves them.
        val favouritableCount = favouriteClassifications.count() - 1
        // Ends one past the row's child position, because the counter is raised before the match
        // is tested.
        var index = 0
        for (child in children) {
            index++
            if (child == classification) break
        }
        // Counts the visible, not favourited stems up to and including the classification's own stem
        var unfavouritableIndex = 0
        // Example: siblings A (favourite), B, then the row's own stem C gives 1 for B plus 1 for
        // C, so 2.
        stem?.visibleChildren?.let { siblings ->
            for (sibling in siblings) {
                if (sibling == classification.stem) {
                    unfavouritableIndex++
                    break
                }
                if (favouriteClassifications.contains(sibling.data[HashedValue.stemKey()])) continue
                if (sibling.data[HashedValue.hiddenKey()] != "1") unfavouritableIndex++
            }
        }

        val height = classification.height
        // Taken out of layout so the animated y is not overwritten while the spacers resize.
        classification.includeInLayout = false
        val blank = ValidatedLayout(context)
        blank.height = height
        blank.percentWidth = WidthFraction.Full.value
        // The blank holds the row's old space and shrinks to zero while the placeholder grows at
        // the target, so the rows in between slide instead of jumping.
        insertChild(blank, index)

        val placeholder = ValidatedLayout(context)
        placeholder.height = 0.01f
        placeholder.percentWidth = WidthFraction.Full.value
        insertChild(placeholder, unfavouritableIndex + 1 + favouritableCount + 1)
        AnimationGroup(
                Easings3.easeInOutCubic,
                0.7f,
                null,
                *arrayOf(
                        tween({ blank.height = it }, { height }, { 0f }),
                        tween({ placeholder.height = it }, { placeholder.height }, { height }),
                        tween({
                            classification.y = it
                            notifyPather()
                        }, { classification.y }, { topContainer.height + ((unfavouritableIndex + favouritableCount) - 1) * height})
                                .onComplete {
                                    blank.detach()
                                    placeholder.detach()
                                    classification.detach()
                                    insertChild(classification, unfavouritableIndex + favouritableCount)
                                    classification.includeInLayout = true
                                }
                )
        )

        // The key leaves both the list and the saved preference right away, while the animation is
        // still running.
        classification.stem?.data?.get(HashedValue.stemKey())?.let {
            val unfavIndex = favouriteClassifications.indexOf(it)
            favouriteClassifications.removeAt(unfavIndex)
            UserPreferences.putStringList(StringPreferenceKey.FAVORITED_CLASSIFICATIONS, favouriteClassifications)
        }
    }

    override fun onDetach(item: ClassificationItem) {
        var index = 0
        for (child in children) {
            index++
            if (child == item) break
        }
        // Slot just after the favourites block; for example, 2 favourites and
        // unfavouritableItemCount 0 give 3. No animation runs when this equals the shifted index
        // counted above.
        val newIndex = favouriteClassifications.count() + 1 + unfavouritableItemCount
        if (newIndex != index) {
            val height = item.height
            item.includeInLayout = false
            val placeholder = ValidatedLayout(context)
            placeholder.height = 0.01f
            placeholder.percentWidth = WidthFraction.Full.value
            insertChild(placeholder, newIndex)

            val blank = ValidatedLayout(context)
            blank.height = height
            blank.percentWidth = WidthFraction.Full.value
            insertChild(blank, index + 1)
            AnimationGroup(
                    Easings3.easeInOutCubic,
                    0.7f,
                    null,
                    *arrayOf(
                            tween({ placeholder.height = it }, { placeholder.height }, { height }),
                            tween({ blank.height = it }, { height }, { 0.0f }),
                            tween({
                                // Moves the row to the top of its new slot, one row height per
                                // child between topContainer and that slot.
                                item.y = it
                                notifyPather()
                            }, { item.y }, { topContainer.height + (newIndex - 1) * height })
                                    .onComplete {
                                        placeholder.detach()
                                        blank.detach()
                                        item.detach()
                                        insertChild(item, newIndex)
                                        item.includeInLayout = true
                                        // After the move, the tag line shrinks to zero height and
                                        // fades out, then is detached, so the hint disappears once
                                        // something has been favourited.
                                        if(newIndex > 0) {
                                            (tween({
                                                tagLine.height = it
                                                topContainer.notifyPather()
                                            }, { tagLine.height }, { 0.0f }, 0.5f, Easings3.easeInOutCubic)).onComplete { tagLine.detach() }
                                            tween({
                                                tagLine.alpha = it
                                            }, { 1.0f }, { 0.0f }, 0.3f, Easings3.easeInCubic)
                                        }
                                    }
                    )
            )
        }

        // Without a stem key, the row is still moved but nothing is added or saved.
        val key = item.stem?.data?.get(HashedValue.stemKey()) ?: return
        favouriteClassifications.add(key)
        UserPreferences.putStringList(StringPreferenceKey.FAVORITED_CLASSIFICATIONS, favouriteClassifications)
    }

    override fun onChange(item: ClassificationItem) {
        // Row selection is passed straight through to delegate.
        delegate?.onItemSelected(item)
    }

    override fun onAlertDismissed() {
        // Re-enables the touches that evaluateScript switched off, so input stays blocked from
        // script evaluation until the alert is dismissed.
        userInteractionEnabled = true
    }

    override fun evaluateScript(callback: String) {
        // The callback argument is not used; only interaction is disabled.
        userInteractionEnabled = false
    }

    override fun createChildren() {
        layout = verticalLayout(bottom = 40f)
        percentWidth = WidthFraction.Full.value

        // The superclass builds the rows after this view's layout is set, so topContainer is put
        // in front of them afterwards.
        super.createChildren()

        topContainer.layout = verticalLayout()
        topContainer.percentWidth = WidthFraction.Full.value
        // populate calls this again, so topContainer is inserted only when not already attached.
        if (topContainer.parent == null) {
            insertChild(topContainer, 0)
        }

        // The tag line appears only in a list that has a parent other than an AtoZMenu, only while
        // nothing is favourited, and only once.
        if (parent != null && parent !is AtoZMenu && favouriteClassifications.count() == 0 && tagLine.parent == null) {
            topContainer.insertChild(tagLine, 0)
        }
    }

    /**
     * Rebuilds the list from [stem]: rows from an earlier fill are dropped (topContainer stays) and
     * the stem's visible children get their rows again.
     */
    fun populate(stem: Stem) {
        for (child in children) if (child != topContainer) (child as? ValidatedLayout)?.detach()
        this.stem = stem
        createChildren()
    }

    /**
     * Puts the heading above anything else in topContainer, such as the tag line, then asks for a
     * re-layout.
     */
    fun setupHeading() {
        heading.height = 30f
        heading.percentWidth = WidthFraction.Full.value
        heading.textFormat = getBoldStyle()
        heading.onChanged("fulllist", ModuleName.AtoZMenuModule)
        topContainer.insertChild(heading, 0)
        heading.notifyPather()
    }

    override fun isFavouritingEnabled(): Boolean {
        return canFavourite
    }

    /**
     * Hint row: a filled background, a divider line of width 1, and a text view sized to its
     * content.
     */
    class TagLineView(context: Context) : ValidatedLayout(context) {
        val hintText: AttributedTextView by lazy { AttributedTextView(context) }
        /**
         * The line's y comes from hintText's height when the view is built; later only endRect.x
         * is updated.
         */
        private val startRect = Point2(0f, hintText.height + 30f)
        private val endRect = Point2(App.usableWidth, hintText.height + 30f)

        override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
            graphics.fillRect(rect, ThemeColors.iron)
            graphics.drawLine(ThemeColors.dusk, 1f, startRect, endRect)
        }

        override fun createChildren() {
            // Keeps the divider spanning the usable width whenever the app reports a new width.
            App.addObserver(this) {
                endRect.x = it.usableWidth
                invalidateGraphics()
            }
            percentWidth = WidthFraction.Full.value
            hintText.autoSizeToTextHeight = true
            hintText.textFormat = getRegularStyle()
            hintText.onChanged("holdtomove", ModuleName.AtoZMenuModule)
            insertChild(hintText, 0)
        }

        override fun onLayoutRequested() {
            hintText.width = width
            // Height follows the formatted text plus 21 of padding, so the row grows when the hint
            // wraps.
            height = hintText.formatter.height + 21f
        }

    }
}
