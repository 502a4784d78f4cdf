package com.calbeza.racingswitcher

/**
 * Same methods as SwitcherListener, but a separate type, so one object needs both interfaces to
 * serve both.
 */
interface MeetingListener {
    fun onItemTapped(item: SwitchItem)
    fun onMeetingSelected(meeting: String)
}
