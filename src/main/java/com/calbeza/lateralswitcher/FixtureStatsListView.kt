/*
 * Builds the sortable menu from a fixture list: each fixture adds a title, may first add a group
 * header, and then becomes either an in-play item or a plain menu item. A header joins the
 * fixture's stat name with the sort order registered for its position. The in-play choice uses the
 * status and type code read from the first visible child or, when there are several stems, from
 * the grandchild.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import com.calbeza.overviewstatsmodule.FixtureList
import com.calbeza.overviewstatsmodule.SortOrderMessage
import com.calbeza.overviewstatsmodule.SortOrderRegistry
import com.calbeza.gen6.data.HashedValue

class FixtureStatsListView(context: Context) : SortableMenu(context) {

    override fun populateFixtures(fixtureList: FixtureList) {
        // Holds the last position that produced a header, so consecutive fixtures sharing a
        // position get one header; starting at 0 means a fixture at position 0 never gets one.
        var lastNonUniqueStemPosition = 0
        for (fixture in fixtureList.fixtures) {
            var servingTeam = ""
            var currentStatus = ""
            val position = fixture.position
            if (position != null) {
                if (fixture.statName != null && position != lastNonUniqueStemPosition) {
                    lastNonUniqueStemPosition = position

                    val groupHeaderText = CompactItemView(context)
                    groupHeaderText.text = fixture.statName ?: ""

                    val sortOrderMessage: SortOrderMessage? = SortOrderRegistry.sortOrderMessages[position]
                    val sortOrderType = sortOrderMessage?.orderName

                    val labelString = (fixture.statName)
                    groupHeaderText.text = if (sortOrderType != null) ("$labelString - $sortOrderType") else (labelString ?: "")

                    appendChild(groupHeaderText)

                }
            }
            // A title is added for every fixture, including those that take the in-play branch
            // below.
            titles.add(
                HashedValue.getTitle(fixture.stem.data)
                    ?: ""
            )
            val childStem = fixture.stem.visibleChildren.firstOrNull()
            val grandChildStem = childStem?.visibleChildren?.firstOrNull()
            // With multiple stems the type code comes from the grandchild and the status from the
            // child; otherwise both come from the child, and with no child both stay empty.
            if (hasMultipleStems(fixture.stem) && childStem != null && grandChildStem != null) {
                servingTeam = grandChildStem.data.getString(HashedValue.TypeCode) ?: ""
                currentStatus = childStem.data.getString(HashedValue.Status) ?: ""
            } else if (childStem != null) {
                servingTeam = childStem.data.getString(HashedValue.TypeCode) ?: ""
                currentStatus = childStem.data.getString(HashedValue.Status) ?: ""
            }
            if (currentStatus.contains("OV") && MessageTypes.types[servingTeam] != null
                && fixture.stem.data.getString(HashedValue.Mode) != "2"
            ) {
                insertInPlayMenuItem(servingTeam, fixture.stem)
                continue
            }
            // scaleFactor is taken from getTextScaleFactor() only once, for the first fixture that
            // reaches this point.
            if (scaleFactor == 0f) {
                scaleFactor = getTextScaleFactor()
            }
            appendMenuItem(fixture.stem)
        }
    }
}
