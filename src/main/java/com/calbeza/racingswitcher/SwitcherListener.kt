/*
 * Callbacks for a tapped switch item or a selected meeting.
 */
package com.calbeza.racingswitcher

interface SwitcherListener {
    fun onItemTapped(item: SwitchItem)
    fun onMeetingSelected(meeting: String)
}
