/*
 * Four group levels numbered 1 to 4, which MapLookup resolves from their number.
 */
package com.calbeza.gen6.data

import com.calbeza.gen6.util.MapLookup

enum class GroupLevel(val value: Int) {
    GROUP1(1),
    GROUP2(2),
    GROUP3(3),
    GROUP4(4);

    companion object : MapLookup<Int, GroupLevel>(values().associateBy { it.value })
}
