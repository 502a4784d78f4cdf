/*
 * Drives a lateral switcher over the user's favourites. FavouritesManager supplies the stems,
 * which are cached in favouriteStems and reused for neighbour lookup and topic navigation.
 * showStaticItem builds the single header item for the active topic. When favourites exist,
 * tapping that item calls selectMenuItem, which swaps in a fresh FavouritesLayout, shows only the
 * matching row and scrolls it to the top. selectMenuItem picks its line colour from the inplay
 * flag last set by showStaticItem.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import com.calbeza.cardstack.SwipeTopics
import com.calbeza.favouriteslib.FavouritesManager
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import app.theme.ThemeColors

open class LateralSwitcherBase(context: Context) : LateralSwitcher5(context) {

    private var favouritesMenu = FavouritesLayout(context)
    /**
     * Refilled by getNeighbourStems and selectMenuItem from different FavouritesManager calls;
     * navigateToChild searches whichever list was stored last.
     */
    private var favouriteStems: ArrayList<Stem> = ArrayList()

    override fun navigateToChild(pd: String) {
        if (favouriteStems.size>0) {
            // Linear search by topic. The first match passes its id key to showTopic and stops; no
            // match leaves the view unchanged.
            for (ch in favouriteStems) {
                val topic = getStemTopic(ch)
                if (topic == pd) {
                    showTopic(ch.data[HashedValue.idKey] ?: "")
                    return
                }
            }
        }
    }

    override fun showTopic(activeItemTopic: String): Boolean {
        // The "FA" prefix is removed before the base class sees it.
        // Always returns true, whatever the base returns.
        super.showTopic(activeItemTopic.removePrefix("FA"))
        return true
    }

    override fun getNeighbourStems(): SwipeTopics {
            // Rebuilt on every call. Example: with topics A, B, C and active id B the result is
            // (A, B, C); active A gives (null, A, B); an active id not in the list gives three
            // nulls.
            favouriteStems = FavouritesManager.getInstance().buildFavouriteNodes()
            val children = favouriteStems
            val count = children.size
            for (i in 0 until count) {
                val topic = getStemTopic(children[i])
                if (topic == activeItemInstance?.id) {
                    val previousSibling = if ((i - 1) >= 0) getStemTopic(children[i - 1]) else null
                    val currentSibling = getStemTopic(children[i])
                    val nextSibling = if ((i + 1) < count) getStemTopic(children[i + 1]) else null
                    return SwipeTopics(previousSibling, currentSibling, nextSibling)
                }
            }
            return SwipeTopics(null,null,null)
        }

    final override fun showStaticItem(
        activeItemTopic: String,
        menuStem: Stem,
        activeItemStem: Stem
    ) {
        inplay = false
        var id = ""
        val item = FavouriteItemView( context)
        item.delegate = this
        item.stem = activeItemStem  // triggers setStem logic
        // Only "OV" topics mark the switcher in play and use the item's title as id. Other topics
        // keep id empty, so the tap handler then passes an empty id to setMenuTitle.
        if (activeItemTopic.startsWith("OV")) {
            inplay = true
            applyClassificationColors(classification, activeItemStem)
            item.lineColor = classificationLineColor
            id = activeItemStem.data.getString(HashedValue.titleKey) ?: ""
            showCardSubHeader(activeItemStem, id)
            header.setTextColor(inplay)
        } else {
            showCardSubHeader(activeItemStem, null)
        }

        cardTitleCont.appendChild(item)
        item.handleSelection()
        staticItemInstance = item
        activeItemInstance = item

        // The tap handler is wired only when at least one favourite exists. It opens the menu with
        // the static item's id as the active row and hides the title container.
        if (FavouritesManager.getInstance().buildFavouriteNodes().size>0) {
            item.setUnderLine = true

            item.tapHandler =
                {
                    setMenuTitle(menuStem, id)
                    selectMenuItem(menuStem, staticItemInstance?.id?:"")
                    cardTitleCont.visible = false
                }
        } else {
            // No other menu items, disable interaction.
            item.userInteractionEnabled = false
        }
    }

    override fun selectMenuItem(stem: Stem, id: String) {
        // Each call discards the previous menu and builds a new FavouritesLayout, filled from
        // collectFixtureNodes rather than buildFavouriteNodes.
        favouritesMenu = FavouritesLayout(context)
        menu = favouritesMenu
        val traversed = FavouritesManager.getInstance().collectFixtureNodes()
        favouriteStems = traversed
        favouritesMenu.favouritesStems = favouriteStems
        with(menu) {
            delegate = this@LateralSwitcherBase
            percentWidth = WidthFraction.Full.value
            this.stem = stem
            leagueBased = (stem.key != HashedValue.leagueKey)
            activeId = id

            val color = if (inplay) classificationLineColor else ThemeColors.forest
            lineColor = color

            notifyPather()
            attachMenu()
            scrollableContent.appendChild(this)
        }
        menuHeader.alpha = 0.0f

        // Only the active item stays visible; the others are hidden.
        for (item in menu.children) {
            if (item is LateralSwitcherItem) {
                val isMatch = matchesId(item.id, id)
                if (isMatch) {
                    activeItemInstance = item
                    item.handleSelection()
                    // Once laid out, scroll so the active item sits at the top.
                    scrollableContent.postLayout = {
                        (activeItemInstance as? ValidatedLayout)?.let { activeItemInstance ->
                            scrollableContent.y = -activeItemInstance.y
                            animateToMenu()
                            // Cleared after its first run so that later layouts don't move the
                            // scroll position again.
                            scrollableContent.postLayout = null
                        }
                    }
                    // Skips the hiding below. Every other child view, matching item or not, ends
                    // with alpha 0.
                    continue
                }
            }
            (item as? android.view.View)?.alpha = 0.0f
        }
    }

    override fun setGradient(stem: Stem) {
        val classification =
            stem.parent?.data?.get(HashedValue.classificationKey)
        // With both a parent classification and a background, the active item's line colour is set
        // in a later validator pass. Otherwise an empty classification is applied and the view
        // redraws at once.
        if (classification != null && stem.data.getString(HashedValue.backgroundKey)!=null) {
            applyClassificationColors(classification, stem)
            DataRegistry.validator.invokeLater {
                with(activeItemInstance as? SwitcherItemView) {
                    this?.lineColor = classificationLineColor
                }
            }
        } else {
            applyClassificationColors(classification ?: "", stem)
            invalidateGraphics()
        }
    }

    override fun recreateMenu() {
        // Only menu is replaced; favouritesMenu keeps the layout made by the last selectMenuItem
        // call.
        menu = FavouritesLayout(context)
    }

}
