/*
 * Shows popup views over a root layout one at a time and keeps a priority queue of popups waiting
 * their turn. addPopup and addPopupWithDarkwash first find a root. They then either show the popup
 * at once or queue it, and a higher priority popup can push the current one back into the queue.
 * Showing appends the view (inside a dimming DarkwashView for the darkwash variant), builds its
 * fade group and records it in currentPopup and popupStates. removePopup fades the view out,
 * detachPopup drops its state, and the highest priority queued entry is shown next. Unless callers
 * pass a root, attachRoot must run first, because with no root both add methods return silently.
 */
package com.calbeza.gen6.ui

import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.validation.LayoutValidatable
import com.calbeza.gen6.validation.ValidationManager

class PopupManager {

    companion object PopupOps {

        /**
         * Used whenever a caller passes no root. It is set by attachRoot, and detachPopup hides it
         * once it has no children left.
         */
        private var root: ValidatedLayout? = null

        /**
         * Keyed by popup.hashCode(), so two popups with equal hash codes share one entry. The
         * LinkedHashMap keeps insertion order, which dismissTopPopup uses to find the newest
         * entry. Putting an existing key again keeps its old position. An entry lives from the
         * moment its popup is shown until detachPopup runs.
         */
        private val popupStates: MutableMap<Int, PopupInstance> = LinkedHashMap()
        /**
         * Entries waiting to be shown. removePopup sorts them by priority and takes the last one.
         */
        private val queuedPopups: MutableList<PopupEntry> = ArrayList()
        /**
         * Set each time a popup is shown. Any removePopup on a tracked popup clears it, even when
         * that popup is not this one.
         */
        private var currentPopup: PopupEntry? = null

        /**
         * Besides being the default transition time, this is the darkwash fade length when a
         * caller passes a transitionTime of zero.
         */
        private const val DEFAULT_FADE = 0.2f

        var offsetX: Float = 0.0f
        var offsetY: Float = 0.0f

        fun addPopup(popup: PopupComponent, transitionTime: Float = DEFAULT_FADE, priority: PopupPriority = PopupPriority.LOW, root: ValidatedLayout? = null) {
            if (popup is ValidatedLayout) {
                // The root argument wins, then the attached root. If neither exists, the call
                // returns without queuing or tracing anything.
                val popupRoot = root ?: PopupManager.root ?: return
                popupRoot.visible = true
                // This is false whenever no root argument is passed, so with a popup already
                // showing, a call without a root always queues the new popup or replaces the
                // current one (the one showing is not queued behind itself).
                val isOnSameRoot = root?.let { (currentPopup?.component as? ValidatedLayout)?.let { view -> generateSequence(view.getParent()) { p -> p.parent }.contains(it) } == true } ?: false
                val current = currentPopup
                if (current != null) {
                    if (!isOnSameRoot) {
                        // A higher priority popup replaces the current one, which is queued again
                        if (priority.level > current.priority.level) {
                            // Example: the current popup is LOW and the new one is HIGH. Both are
                            // queued, and removePopup clears currentPopup and sorts the queue to
                            // [current, new]. It then re-adds the new popup, which is shown at
                            // once because currentPopup is now null. The old popup waits for the
                            // next removal.
                            queuedPopups.add(PopupEntry(current.component, current.priority, current.darkWash, current.transitionTime, popupRoot))
                            queuedPopups.add(PopupEntry(popup, priority, false, transitionTime, popupRoot))
                            removePopup(current.component)
                        } else if (current.component != popup) {
                            queuedPopups.add(PopupEntry(popup, priority, false, transitionTime, popupRoot))
                        }
                    } else {
                        // On the same root the new popup is shown on top and becomes currentPopup.
                        // The old one is neither removed nor queued and keeps its popupStates
                        // entry.
                        popupRoot.appendChild(popup)
                        val popupInstance = popupStates[popup.hashCode()] ?: PopupInstance().apply { component = popup }

                        // If a reused instance already holds a group, that group is started before
                        // a new one replaces it.
                        popupInstance.animationGroup?.start()
                        // With a transitionTime of zero the popup keeps its alpha and no new group
                        // is built.
                        if (transitionTime > 0f) {
                            popup.alpha = 0f
                            popupInstance.animationGroup = AnimationGroup(duration = transitionTime, animations = *arrayOf(popup.showAnimation))
                        }
                        PopupManager.currentPopup = PopupEntry(popup, priority, false, transitionTime, popupRoot)
                        popupStates[popup.hashCode()] = popupInstance
                        // A position of None skips the positioner, so the popup keeps its own
                        // placement.
                        if (popup.transitionType != PopupPosition.None) {
                            PopupPositioner.getInstance().show(popup, popupRoot, popup.transitionType)
                        }
                    }
                } else {
                    // With nothing showing, the popup is shown at once by the same steps as the
                    // same-root branch.
                    popupRoot.appendChild(popup)
                    val popupInstance = popupStates[popup.hashCode()] ?: PopupInstance().apply { component = popup }
                    popupInstance.animationGroup?.start()
                    if (transitionTime > 0f) {
                        popup.alpha = 0f
                        popupInstance.animationGroup = AnimationGroup(duration = transitionTime, animations = *arrayOf(popup.showAnimation))
                    }
                    PopupManager.currentPopup = PopupEntry(popup, priority, false, transitionTime, popupRoot)
                    popupStates[popup.hashCode()] = popupInstance
                    if (popup.transitionType != PopupPosition.None) {
                        PopupPositioner.getInstance().show(popup, popupRoot, popup.transitionType)
                    }
                }

            } else {
                ErrorReporter.trace("Could not cast popup to ValidatedLayout in AddPopup")
            }
        }


        fun addPopupWithDarkwash(popup: PopupComponent, transitionTime: Float = DEFAULT_FADE, priority: PopupPriority = PopupPriority.MEDIUM, root: ValidatedLayout? = null, onComplete: (() -> Unit)? = null) {
            if (popup is ValidatedLayout) {
                val popupRoot = root ?: PopupManager.root ?: return
                val isOnSameRoot = root?.let { (currentPopup?.component as? ValidatedLayout)?.let { view -> generateSequence(view.getParent()) { p -> p.parent }.contains(it) } == true } ?: false
                popupRoot.visible = true

                val current = currentPopup
                if (current != null) {
                    if (!isOnSameRoot) {
                        // A higher priority popup replaces the current one, which is queued again
                        if (priority.level > current.priority.level) {
                            queuedPopups.add(PopupEntry(current.component, current.priority, current.darkWash, current.transitionTime, popupRoot))
                            queuedPopups.add(PopupEntry(popup, priority, true, transitionTime, popupRoot))
                            removePopup(current.component)
                        } else {
                            // Unlike addPopup, this queues the popup even when it is the one
                            // already showing.
                            queuedPopups.add(PopupEntry(popup, priority, true, transitionTime, popupRoot))
                        }
                    } else {
                        // A DarkwashView is created only for a new instance. A reused instance
                        // keeps its darkwash.
                        val popupInstance = popupStates[popup.hashCode()] ?: PopupInstance().apply {
                            component = popup
                            darkwash = DarkwashView(popup.context)
                        }
                        popupInstance.animationGroup?.start()
                        // An instance stored without a darkwash, such as one made by addPopup,
                        // ends the call here: its old group has been started but nothing is
                        // appended.
                        popupInstance.darkwash ?: return
                        val darkwash = popupInstance.darkwash ?: return

                        // The tween takes the second ArgbColor argument from 0 to 0.4 while the
                        // popup's showAnimation runs. onComplete is attached to the showAnimation.
                        if (transitionTime > 0f) {
                            darkwash.background = ArgbColor(0, 0f)
                            popupInstance.animationGroup = AnimationGroup(
                                duration = transitionTime,
                                animations = *arrayOf(
                                    tween({ darkwash.background = ArgbColor(0, it) }, { 0.0f }, { 0.4f }),
                                    popup.showAnimation.onComplete(onComplete ?: {})
                                )
                            )
                        } else {
                            // With no transition the group lasts DEFAULT_FADE and holds only the
                            // darkwash tween, which carries onComplete. The popup's showAnimation
                            // is not used and its alpha is left as it is.
                            popupInstance.animationGroup = AnimationGroup(
                                duration = DEFAULT_FADE,
                                animations = *arrayOf(
                                    tween({ darkwash.background = ArgbColor(0, it) }, { 0f }, { 0.4f }).onComplete(onComplete ?: {})
                                )
                            )
                        }

                        // The darkwash is detached before being appended so it can move between
                        // roots. The popup becomes its child, so removePopup removes both by
                        // removing the darkwash.
                        if (darkwash.parent != null) {
                            darkwash.detach()
                        }
                        popupRoot.appendChild(darkwash)
                        darkwash.appendChild(popup)
                        PopupManager.currentPopup = PopupEntry(popup, priority, true, transitionTime, popupRoot)
                        popupStates[popup.hashCode()] = popupInstance

                        if (popup.transitionType != PopupPosition.None) {
                            PopupPositioner.getInstance().show(popup, popupRoot, popup.transitionType)
                        }
                    }
                } else {
                    // With nothing showing, the popup is shown at once, wrapped in its darkwash as
                    // in the branch above.
                    val popupInstance = popupStates[popup.hashCode()] ?: PopupInstance().apply {
                        component = popup
                        darkwash = DarkwashView(popup.context)
                    }
                    popupInstance.animationGroup?.start()
                    popupInstance.darkwash ?: return
                    val darkwash = popupInstance.darkwash ?: return
                    if (transitionTime > 0f) {
                        darkwash.background = ArgbColor(0, 0f)
                        popupInstance.animationGroup = AnimationGroup(
                            duration = transitionTime,
                            animations = *arrayOf(
                                tween({ darkwash.background = ArgbColor(0, it) }, { 0.0f }, { 0.4f }),
                                popup.showAnimation.onComplete(onComplete ?: {})
                            )
                        )
                    } else {
                        popupInstance.animationGroup = AnimationGroup(
                            duration = DEFAULT_FADE,
                            animations = *arrayOf(
                                tween({ darkwash.background = ArgbColor(0, it) }, { 0f }, { 0.4f }).onComplete(onComplete ?: {})
                            )
                        )
                    }

                    if (darkwash.parent != null) {
                        darkwash.detach()
                    }
                    popupRoot.appendChild(darkwash)
                    darkwash.appendChild(popup)
                    PopupManager.currentPopup = PopupEntry(popup, priority, true, transitionTime, popupRoot)
                    popupStates[popup.hashCode()] = popupInstance

                    if (popup.transitionType != PopupPosition.None) {
                        PopupPositioner.getInstance().show(popup, popupRoot, popup.transitionType)
                    }
                }

            } else {
                ErrorReporter.trace("Could not cast popup to ValidatedLayout in AddPopupWithDarkwash")
            }
        }

        fun dismissTopPopup(): Boolean {
            // The top popup is the last entry in insertion order. A component whose toString
            // contains "MembersMenuModule" (case-sensitive) is left alone and the method returns
            // false. It also returns false when nothing is tracked.
            if (hasPopups() && !popupStates.values.last().component.toString().contains("MembersMenuModule", false)) {
                popupStates.values.last().component?.dismiss()
                return true
            }
            return false
        }

        fun isPopupAdded(popup: ValidatedLayout): Boolean {
            // This is true from the moment a popup is shown until detachPopup runs, including
            // while its hide animation plays.
            return popupStates.containsKey(popup.hashCode())
        }

        /**
         * Removes the popup when it is showing and adds it when it is not.
         */
        fun togglePopup(popup: PopupComponent) {
            // A component that is not a ValidatedLayout goes to addPopup, which only records the
            // trace.
            if (popup is ValidatedLayout && isPopupAdded(popup)) removePopup(popup) else addPopup(popup)
        }

        fun hasPopups(): Boolean {
            return popupStates.isNotEmpty()
        }

        /**
         * Replaces any earlier root. Taps go to handleTap. touchesBegan hides every tracked popup
         * but keeps its entry, so hasPopups stays true.
         */
        fun attachRoot(root: TouchableView) {
            this.root = root
            root.tapHandler = { PopupOps.handleTap(it) }
            root.touchesBegan = {
                println("PopupManager - touchesBegan")
                popupStates.forEach { (_, popupInstance) ->
                    popupInstance.component?.hide()
                }
            }
        }

        fun dismissAll() {
            // The queue is cleared first so that no removePopup call pulls a queued popup onto the
            // screen. The loop runs over a copy because detachPopup removes map entries.
            queuedPopups.clear()
            popupStates.values.toList().forEach { popup ->
                popup.component?.let {
                    PopupManager.removePopup(it)
                }
            }
        }

        /**
         * A popup with no tracked entry is ignored.
         */
        fun removePopup(popup: PopupComponent, transitionTime: Float = DEFAULT_FADE, onComplete: (() -> Unit)? = null) {
            if (popup !is ValidatedLayout) {
                ErrorReporter.trace("Could not cast popup to ValidatedLayout in RemovePopup")
                return
            }

            val popupInstance = popupStates[popup.hashCode()] ?: return
            PopupManager.currentPopup = null
            // When a darkwash exists it is removed together with the popup inside it.
            val removalView: ValidatedLayout = popupInstance.darkwash ?: popup

            popupInstance.animationGroup?.start()

            // The darkwash fades from 0.4 to 0 next to the hideAnimation, and the view is detached
            // when the hideAnimation completes.
            if (transitionTime > 0f) {
                popupInstance.animationGroup = if (removalView is DarkwashView) {
                    AnimationGroup(
                        duration = transitionTime,
                        animations = *arrayOf(
                            tween({ removalView.background = ArgbColor(0, it) }, { 0.4f }, { 0.0f }),
                            popup.hideAnimation.onComplete {
                                detachPopup(removalView, popup, onComplete)
                            }
                        )
                    )
                } else {
                    AnimationGroup(
                        duration = transitionTime,
                        animations = *arrayOf(
                            popup.hideAnimation.onComplete {
                                detachPopup(removalView, popup, onComplete)
                            }
                        )
                    )
                }
            } else {
                // With a transitionTime of zero a darkwash still fades over DEFAULT_FADE. Without
                // a darkwash the popup is detached at once.
                val darkwash = popupInstance.darkwash
                if (darkwash != null) {
                    popupInstance.animationGroup = AnimationGroup(
                        duration = DEFAULT_FADE,
                        animations = *arrayOf(
                            tween({ darkwash.background = ArgbColor(0, it) }, { 0.4f }, { 0f }).onComplete {
                                detachPopup(removalView, popup, onComplete)
                            }
                        )
                    )
                } else {
                    detachPopup(removalView, popup, onComplete)
                }
            }

            // The next popup is shown at once, while the removed one may still be fading and
            // tracked. sortBy is stable, so among equal priorities the entry queued last is taken.
            // Example: [A LOW, B HIGH, C HIGH] shows C. Only the component, its priority and its
            // darkWash flag are used. The popup gets the default fade and the attached root, and
            // if no root is attached the entry, already off the queue, is not shown.
            if (queuedPopups.isNotEmpty()) {
                queuedPopups.sortBy { it.priority }
                val nextPopup = queuedPopups.removeLast()
                if (nextPopup.darkWash) {
                    addPopupWithDarkwash(nextPopup.component, priority = nextPopup.priority)
                } else {
                    addPopup(nextPopup.component, priority = nextPopup.priority)
                }
            }
        }

        fun setRootY(y: Float) {
            // Does nothing until a root is attached.
            root?.y = y
        }

        fun handleTap(tap: TapEvent): Boolean {
            // Each tracked popup is tested on its own. A point on a border counts as inside. For
            // every popup the tap misses, the current popup (not the tested one) is dismissed, so
            // a tap outside two popups calls dismiss twice. The method always returns true.
            popupStates.forEach { (_, popup) ->
                // If the tap is outside the popup bounds, dismiss the current popup
                if (tap.touch.x < (popup.component as ValidatedLayout).globalRect.left || tap.touch.x > (popup.component as ValidatedLayout).globalRect.right ||
                    tap.touch.y < (popup.component as ValidatedLayout).globalRect.top || tap.touch.y > (popup.component as ValidatedLayout).globalRect.bottom) {
                    currentPopup?.component?.dismiss()
                }
            }
            return true
        }

        /**
         * Nothing happens when the view's parent is not a ValidatedLayout.
         */
        private fun detachPopup(popupView: ValidatedLayout, popup: PopupComponent, onComplete: (() -> Unit)? = null) {
            (popupView.parent as? ValidatedLayout)?.let { rootView ->
                rootView.removeView(popupView)

                // Only the attached root is hidden once it is empty. Any other parent stays
                // visible.
                if (rootView == root) {
                    rootView.visible = rootView.childCount > 0
                }

                // The entry is removed and onComplete runs only when the view's parent is a
                // ValidatedLayout. Otherwise both stay as they are.
                popupStates.remove(popup.hashCode())

                onComplete?.invoke()
            }
        }
    }

    /**
     * Positions the most recently shown popup inside its root during layout validation.
     */
    class PopupPositioner : LayoutValidatable {

        private var root: ValidatedLayout? = null
        private var popup: ValidatedLayout? = null
        var position: PopupPosition? = null
        override var needsLayout: Boolean = false
        override var nestLevel: Int = 0

        companion object {
            /**
             * One shared instance holds one popup. A second show before layout replaces the first.
             */
            private val instance = PopupPositioner()
            fun getInstance(): PopupPositioner {
                return instance
            }
        }

        fun show(popup: PopupComponent, root: ValidatedLayout, position: PopupPosition) {
            this.position = position
            this.root = root
            this.popup = popup as ValidatedLayout
            // Registers this object with ValidationManager instead of moving the popup at once.
            ValidationManager.instance.invalidateLayout(this)

        }

        override fun updateLayout() {
            // Nothing is done before the first show.
            if (popup == null || root == null || position == null) return

            // Only Centered moves the popup: it is aligned in the root and then centered
            // vertically.
            if (position == PopupPosition.Centered) {
                ValidatedLayout.alignOps.align(root!!, popup!!)
                ValidatedLayout.alignOps.centerVertically(root!!, popup!!)
            }

        }

    }

    /**
     * Centered is handed to PopupPositioner. With None, the add methods skip the positioner.
     */
    enum class PopupPosition {
        Centered,
        None
    }
}
