package com.calbeza.overviewstatsmodule

// Registry mapping sort orders to their message implementations
class SortOrderRegistry {
    companion object {
        /**
         * Shared by every instance, since it lives in the companion object.
         */
        val sortOrderMessages = mutableMapOf<Int, SortOrderMessage>()
    }
}
