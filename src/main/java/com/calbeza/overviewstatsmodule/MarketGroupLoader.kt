/*
 * Builds and caches market groups per classification from a source string held on a stem keyed by
 * classification, language and zone. getMarketGroup parses on a cache miss and then returns the
 * group by id. The source is split into '~' segments, each holding a '#' header and '^' market
 * entries. Each entry splits into '$' fields, with an optional "@@" suffix of '¬' identifiers.
 */
package com.calbeza.overviewstatsmodule

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue

// Fetches and parses market group data for a given classification
internal class MarketGroupLoader {
    private var needsLoad = true
    private val marketGroupsByClassification = mutableMapOf<Int, Map<String, MarketGroup>>()

    fun getMarketGroup(classificationId: Int, marketGroupId: String): MarketGroup? {
        // A missing cache entry forces the load below for this classification; a cached one is
        // reused.
        if (marketGroupsByClassification[classificationId] == null) needsLoad = true
        if (needsLoad) {
            val registry = DataRegistry.stemStore
            // For classification 1 the key is "OV_1_<languageId>_<zoneId>".
            val stemKey = "OV_${classificationId}_${DataRegistry.userSettings.languageId}_${DataRegistry.userSettings.zoneId}"
            // If the stem or its source is missing, null is returned and nothing is cached, so the
            // next call tries again.
            val stem = registry.getStem(stemKey) ?: return null
            val sourceData = stem.data.getString(HashedValue.sourceKey()) ?: return null
            marketGroupsByClassification[classificationId] = parseMarketGroups(sourceData)
            needsLoad = false
        }
        return marketGroupsByClassification[classificationId]?.get(marketGroupId)
    }

    private fun parseMarketGroups(rawData: String): Map<String, MarketGroup> {
        val result = mutableMapOf<String, MarketGroup>()

        for (segment in rawData.split("~")) {
            var content = segment

            // Without "@@" markers in the data, drop the "@1" markers before parsing
            if (!rawData.contains("@@") && rawData.contains("@1")) {
                content = content.replace("@1", "")
            }

            // Split group header from market section
            var headerEnd = -1
            for (i in content.indices) {
                if (content[i] == '^') { headerEnd = i; break }
            }
            // Segments without '^' are skipped, and a header with fewer than two '#' parts gives
            // an empty id, so that group is dropped below.
            if (headerEnd == -1) continue
            val header = content.substring(0, headerEnd)
            val headerParts = header.split("#")
            val groupId = if (headerParts.size >= 2) headerParts[0] else ""
            val groupName = if (headerParts.size >= 2) headerParts[1] else ""

            // Parse markets within this group
            val marketsSection = content.substring(headerEnd + 1, content.length)
            val marketEntries = marketsSection.split('^')
            val markets = marketEntries
                .filter { it.isNotEmpty() }
                .map { parseMarket(it) }

            if (groupId.isNotEmpty()) {
                result[groupId] = MarketGroup(groupId, groupName, markets)
            }
        }

        needsLoad = false
        return result
    }

    private fun parseMarket(entry: String): Market {
        // For example, "M1$a¬b$2$x$y@@3¬9" gives id M1, headings [a, b], count 2, participant
        // headings [x, y], classification 3 and parent 9.
        val parts = entry.split("@@")

        var marketId = ""
        var classificationId = ""
        var marketGroupParentId = ""
        var headingsSource = ""
        var participantCount = 0

        if (parts.size > 1) {
            val identifiers = parts[1].split("\u00ac")
            classificationId = identifiers[0]
            if (identifiers.size > 1) marketGroupParentId = identifiers[1]
        }

        val headings = mutableListOf<String>()
        val marketData = parts[0].split("$")

        if (marketData.size > 2) {
            marketId = marketData[0]
            headingsSource = marketData[1]
            // A non-numeric count becomes 0, and entries with fewer than three '$' fields keep an
            // empty id, count 0 and no participant headings.
            participantCount = marketData[2].toIntOrNull() ?: 0

            for (i in 3 until marketData.size) {
                headings.add(marketData[i])
            }
        }

        return Market(
            id = marketId,
            classificationId = classificationId,
            marketGroupParentId = marketGroupParentId,
            headings = headingsSource.split("\u00ac"),
            participantCount = participantCount,
            participantHeadings = headings,
        )
    }
}
