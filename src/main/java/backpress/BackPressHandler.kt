package backpress

import android.app.Activity

/**
 * The activity's back press: the registered views get it first; when none uses it, the system's
 * own handling for a root activity applies and the task goes to the background.
 */
object BackPressHandler {
    fun handleBackPress(activity: Activity) {
        if (!ViewStateRegistry.dispatchBackPress()) {
            activity.moveTaskToBack(true)
        }
    }
}
