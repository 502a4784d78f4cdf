package com.calbeza.gen6.ui

/**
 * Priorities for presentation of PopupComponents
 */
enum class PopupPriority(val level: Int) {
    /**
     * Levels ascend in declaration order, so ordinal and level currently agree.
     */
    MEMBERSMENU(0),
    LOW(1),
    MEDIUM(2),
    HIGH(3),
    URGENT(4),
}
