/*
 * Finds and shows topics in a two-level stem tree, where the parent of this switcher's stem holds
 * menu stems and each menu stem holds item stems whose topics are matched against a topic string.
 * navigateToChild searches that tree for a topic and shows it. getNeighbourStems finds the active
 * item's stem and returns the topics left of it, at it and right of it, crossing into adjacent
 * menu stems at the edges, and it triggers showHint, which queues a delayed popup if a stored
 * first-hint flag allows. The menu property is backed by inplayMenu, which recreateMenu replaces.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import com.calbeza.applicationpreferences.HintPreferences
import com.calbeza.cardstack.SwipeTopics
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.ui.after
import com.calbeza.gen6.util.UserPreferences

open class LateralSwitcher5(context: Context) : LateralSwitcher(context) {
    /**
     * Backing store for the menu property; the menu setter only replaces it with another
     * LateralSwitcher2.
     */
    open var inplayMenu: LateralSwitcher2 = LateralSwitcher2(context)

    override fun navigateToChild(pd: String) {
        // Does nothing when there is no stem or the stem has no parent.
        val classStem = this.stem?.parent ?: return
        if (classStem.visibleChildren.size > 0) {
            for (i in classStem.visibleChildren) {
                if (i.visibleChildren.size <= 0) continue
                for (j in i.visibleChildren) {
                    if (getStemTopic(j) == pd) {
                        // A stem without an id value passes an empty string to showTopic.
                        val topic = j.data[HashedValue.idKey()]?.toString() ?: ""
                        showTopic(topic)
                        // Return after the first match, so showTopic runs only once.
                        return
                    }
                }
            }
        }
    }

    override fun getNeighbourStems(): SwipeTopics {
        // Any missing level of the tree yields a triple of null topics.
        val classStem = this.stem?.parent ?: return SwipeTopics(null, null, null)
        val sizeParent = classStem.visibleChildren.size
        if (sizeParent <= 0) return SwipeTopics(null, null, null)
        // This is -1 when this stem is not among the parent's visible children. The cross-stem
        // fallbacks below step from parentIndex, the menu stem holding the active item.
        val currentParentIndex = this.stem?.let { classStem.visibleChildren.indexOf(it) } ?: -1
        for (parentIndex in 0 until sizeParent) {
            val indexStem = classStem.visibleChildren[parentIndex]
            val sizeIndex = indexStem.visibleChildren.size
            if (sizeIndex <= 0) continue
            // The active item is located by comparing each item stem's topic with the active
            // item's id; menu stems without a match are skipped.
            val eventIndex = indexStem.visibleChildren.indexOfFirst { getStemTopic(it) == activeItemInstance?.id }
            if (eventIndex < 0) continue
            val eventStem = indexStem.visibleChildren[eventIndex]
            if (getStemTopic(eventStem) == activeItemInstance?.id) {
                val eventIndexPrevious = eventIndex - 1
                var topicA: String? = null
                if (eventIndexPrevious >= 0) {
                    topicA = getStemTopic(indexStem.visibleChildren[eventIndexPrevious])
                }
                // Reached when the active item is the first child, for example eventIndex 0 gives
                // eventIndexPrevious -1.
                if (topicA == null) {
                    // Fall back to the last child of the previous menu stem
                    val prevDate = parentIndex - 1
                    // Example: active item at child 0 of menu stem 3 takes the last child of stem
                    // 2; if stem 2 is empty or its first child has no id, stem 1 is used instead.
                    if (prevDate >= 0) {
                        var leftMenuStem = classStem.visibleChildren[prevDate]
                        // The excluded-key check is made only on the immediately previous menu
                        // stem, before any step back to the one before it.
                        if (leftMenuStem.key != HashedValue.excludedKey()) {
                            var newMenuStemCount = leftMenuStem.visibleChildren.size
                            if (newMenuStemCount == 0 ||
                                leftMenuStem.visibleChildren[0].data[HashedValue.idKey()].isNullOrEmpty()) {
                                if (prevDate > 0) {
                                    leftMenuStem = classStem.visibleChildren[parentIndex - 2]
                                    newMenuStemCount = leftMenuStem.visibleChildren.size
                                }
                            }
                            if (newMenuStemCount > 0) {
                                topicA = getStemTopic(leftMenuStem.visibleChildren[newMenuStemCount - 1])
                            }
                        }
                    }
                }
                val eventIndexNext = eventIndex + 1
                var topicC: String? = null
                if (eventIndexNext < sizeIndex) {
                    topicC = getStemTopic(indexStem.visibleChildren[eventIndexNext])
                }
                if (topicC == null) {
                    // Fall back to the first child of the next menu stem, or of the one after it
                    val nextDate = parentIndex + 1
                    if (nextDate < sizeParent) {
                        val rightMenuStem = classStem.visibleChildren[nextDate]
                        // A next menu stem counts as empty when it has no children or its first
                        // child has no id.
                        val firstChildEmpty = rightMenuStem.visibleChildren.isEmpty() ||
                            rightMenuStem.visibleChildren[0].data[HashedValue.idKey()].isNullOrEmpty()
                        // When that stem is empty and a stem exists two places on, only that later
                        // stem is used, and only if it has children and a code value of 151;
                        // otherwise topicC stays null.
                        if (firstChildEmpty && parentIndex + 2 < sizeParent) {
                            val skipStem = classStem.visibleChildren[parentIndex + 2]
                            if (skipStem.visibleChildren.isNotEmpty() &&
                                skipStem.data[HashedValue.codeKey()] == "151") {
                                topicC = getStemTopic(skipStem.visibleChildren[0])
                            }
                        } else if (rightMenuStem.visibleChildren.isNotEmpty() &&
                            rightMenuStem.key != HashedValue.excludedKey()) {
                            topicC = getStemTopic(rightMenuStem.visibleChildren[0])
                        }
                    }
                }
                val eventTopicCenter = getStemTopic(indexStem.visibleChildren[eventIndex])
                // Runs each time neighbours are found; consumeFirstHint decides whether the popup
                // appears.
                showHint()
                return SwipeTopics(topicA, eventTopicCenter, topicC)
            }
        }
        return SwipeTopics(null, null, null)
    }

    final override fun showHint() {
        // Preferences come from the cache first, then from stored JSON, else a default instance.
        val preferences = UserPreferences.initializeAdditionalPreferences<HintPreferences>()
        if (preferences.consumeFirstHint(stem)) {
            after(0.65f) {
                PopupManager.addPopup(SwitcherLabel(context).apply {
                    x = 10f
                    // Places the label 11 less than the switcher's height added to its window y
                    // position.
                    y = this@LateralSwitcher5.height + this@LateralSwitcher5.windowLocation.y - 11
                    this.mlKey = "changeevent"
                })
            }
        }
    }

    /**
     * Colours are applied only when the parent's data, the parent's id and this stem's id are all
     * present.
     */
    override fun setGradient(stem: Stem) {
        val data = stem.parent?.data ?: return
        val classificationId = data[HashedValue.idKey()] ?: return
        val bettingTypeId = stem.data?.get(HashedValue.idKey()) ?: return
        applyClassificationColors(classificationId, stem)
        // Re-apply the classification line colour to the active item
        DataRegistry.validator.invokeLater {
            (activeItemInstance as? SwitcherItemView)?.lineColor = classificationLineColor
        }
    }
    /**
     * Values that are not a LateralSwitcher2 are reported through ErrorReporter.trace and leave
     * inplayMenu unchanged.
     */
    override var menu: SwitcherPanel
        get() = inplayMenu
        set(value) = (value as? LateralSwitcher2)?.run { inplayMenu = this }
            ?: ErrorReporter.trace("A new Inplay menu was not returned")
    /**
     * Replaces the menu with a fresh LateralSwitcher2, which the setter stores in inplayMenu.
     */
    override fun recreateMenu() {
        menu = LateralSwitcher2(context)
    }
}
