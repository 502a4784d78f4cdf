package com.calbeza.sportsbook

// Enum class representing different types of notifications
enum class NotificationType(val code: Int) {
    // Notification type for general notifications
    NOTIFICATIONS(1)
}
