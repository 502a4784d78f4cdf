package com.calbeza.racingswitcher

/**
 * Same methods as SwitcherListener: the meeting views and the race views report to one listener.
 */
typealias MeetingListener = SwitcherListener
