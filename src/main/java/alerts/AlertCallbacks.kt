package alerts

/**
 * Asked by the back handling while an alert is up: false keeps the alert's page where it is.
 */
interface AlertCallbacks {
    fun canNavigateBack(): Boolean
}
