/*
 * Builds a vertical menu from a FixtureList. Each fixture becomes either a plain favourite row or
 * an in-play view, whose class is looked up in MessageTypes.types by classification and created by
 * reflection. createChildren sets the layout and fills the menu only when fixtureList is set and
 * non-empty. A label naming the sort order is then inserted above all rows. onStemAdded keeps the
 * list and the views in step as stems arrive later.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.overviewstatsmodule.Fixture
import com.calbeza.overviewstatsmodule.FixtureList
import com.calbeza.overviewstatsmodule.SortOrderMessage
import com.calbeza.overviewstatsmodule.SortOrderRegistry
import java.lang.ref.WeakReference
import kotlin.reflect.full.primaryConstructor

open class SortableMenu(context: Context) : LateralSwitcher2(context) {

    var fixtureList: FixtureList? = null


    open fun populateFixtures(fixtureList: FixtureList) {
        var classification = ""
        var pid = ""

        // League-based menus read classification and pid from the grandparent, others from the
        // parent. A parentless stem keeps the values left by the previous fixture.
        for (fixture in fixtureList.fixtures) {
            titles.add(HashedValue.readTitle(fixture.stem.data) ?: "")
            val stem = fixture.stem
            val grandparent = stem.parent?.parent
            if (leagueBased && stem.parent!=null && grandparent!=null) {
                classification = grandparent.data.getString(HashedValue.parentNameKey) ?: ""
                pid = grandparent.data.getString(HashedValue.subTitleKey) ?: ""
            } else if (stem.parent!=null) {
                classification =
                    stem.parent?.data?.getString(HashedValue.parentNameKey) ?: ""
                pid = stem.parent?.data?.getString(HashedValue.subTitleKey) ?: ""
            }

            // "OV" fixtures with a registered view type (and not of type "2") get an in-play item.
            if (!pid.startsWith("OV") || MessageTypes.types[classification] == null || stem.data.getString(HashedValue.typeKey)=="2") {
                // The text scale factor is computed once, on the first plain row.
                if (scaleFactor == 0.0f) {
                    scaleFactor = getTextScaleFactor()
                }
                appendMenuItem(stem)
            } else {
                insertInPlayMenuItem(classification,stem)
            }

        }

        val compactItemView: LabelView = CompactItemView(context)
        // Uses the last fixture's classification. For example, "12" looks up sort order 12, while
        // a non-numeric value leaves the label without text, though it is still inserted first.
        val orderId = classification.toIntOrNull()
        val message: SortOrderMessage? = orderId?.let { SortOrderRegistry.sortOrderMessages[it] }
        val category: String? = message?.orderName
        if (orderId != null && category != null) {
            compactItemView.text = category
        }
        insertChild(compactItemView, 0)
    }

    final override fun onStemAdded(stem: Stem, insertStem: Stem) {
        // Nothing happens until fixtureList is set, and a league-based stem without a parent is
        // dropped before being added.
        val fixtures = this.fixtureList ?: return
        val fixtureParent = if (leagueBased) {
            stem.parent ?: return
        } else {
            stem
        }
        val fixture = Fixture(WeakReference(fixtures), insertStem)
        fixtures.fixtures.add(fixture)
        val topic = stem.data[HashedValue.idKey]
        // Only an "OV" topic with a registered view type gets an in-play view here, and only when
        // the inserted stem's type is not "2". Other fixtures join the list without a view.
        if (
            topic != null
            && MessageTypes.types[fixtureParent.data.getString(HashedValue.parentNameKey)] != null
            && topic.startsWith("OV")
        ) {
            if (insertStem.data.getString(HashedValue.typeKey) != "2") {
                val classification =
                    fixtureParent.data.getString(HashedValue.parentNameKey) ?: ""
                insertInPlayMenuItem(classification, insertStem)
                return
            }
        }
    }

    final override fun appendMenuItem(stem: Stem, index: Int?) {
        // Always appended at the end, with a fixed 0.7 scale factor.
        val menuItem = FavouriteItemView(context)
        menuItem.stem = stem
        menuItem.lineColor = menuItem.lineColor
        menuItem.enforcedScaleFactor = 0.7f
        menuItem.delegate = this

        appendChild(menuItem)
    }

    final override fun insertInPlayMenuItem(classification: String, stem: Stem, index: Int?) {
        val viewClass = MessageTypes.types[classification]
        // Nothing is added when the classification has no registered class or the class has no
        // primary constructor.
        val inPlayView: BaseLateralSwitcher? =
            viewClass?.primaryConstructor?.call(context)

        if (inPlayView == null) return

        inPlayView.stem = stem
        inPlayView.delegate = this

        if (index != null) insertChild(inPlayView, index)
        else appendChild(inPlayView)

        // Rows other than the active one are expanded and shown only while the menu is open.
        if (inPlayView.id != activeId) {
            inPlayView.setExpanded(true)
            (inPlayView as android.view.View).alpha = if (open) 1.0f else 0.0f
        }
    }

    final override fun createChildren() {
        percentWidth = WidthFraction.Full.value
        layout = verticalLayout(10f, 20f, 0f, 40f)
        fixtureList?.let {
            if (it.fixtures.isEmpty()) return
            populateFixtures(it)
        }
    }

    final override fun onStemRemoved(stem: Stem) {
        // Only unregisters this menu as the stem's delegate; existing rows and fixtures stay.
        stem.removeDelegate(this)
    }

}
