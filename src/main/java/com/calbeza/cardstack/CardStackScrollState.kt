package com.calbeza.cardstack

import com.calbeza.gen6.ui.BitmapView
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.TweenAnimation
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.sportsbook.App

/**
 * Mutable scroll and drag state of a card stack.
 */
class CardStackScrollState {

	/** Orientation of the current movement. */
	enum class Orientation { Horizontal, Vertical, None }

	/** Horizontal side. */
	enum class Side { Left, Right, None }

	/**
	 * A cached snapshot of a stacked page.
	 *
	 * @property display the [ValidatedLayout] containing the page snapshot
	 * @property scroll the captured scroll point
	 * @property location the normalised URL template key for this snapshot
	 */
	class CachedSnapshot(var display: ValidatedLayout, var scroll: Point2, location: String) {
		var location: String

		init {
			// The key is built from the fragment: "/" becomes "#", then everything from the first
			// "+" is dropped. For example "x#OV/12+3" becomes "OV#12+3", then "OV#12".
			this.location = if (location.contains("#")) {
				getFirstUrlPart(location.split("#")[1].replace("/", "#", false))
			} else {
				location
			}
		}
	}

	/**
	 * Cache of captured page snapshots keyed by topic.
	 */
	class SnapshotCache {
		/** Ordered map of topic-keyed snapshots. */
		private var snapshots: MutableMap<String, CachedSnapshot> = LinkedHashMap()

		/** The primary snapshot. */
		var primarySnapshot: CachedSnapshot? = null
		/** The snapshot most recently looked up or created. */
		private var secondarySnapshot: CachedSnapshot? = null

		/** Recycles the [BitmapView] shown first in each cached display. */
		private fun hideAllLoadingBars() {
            // Entries whose first child is not a BitmapView are left untouched.
            snapshots.entries.forEach {
	            (it.value.display.children.firstOrNull() as? BitmapView)?.recycle()
            }
		}

		/**
		 * Stores a snapshot under its topic.
		 * @param topic cache key
		 * @param snapshot the snapshot
		 */
		fun putSnapshot(topic: String, snapshot: CachedSnapshot ) {
			snapshots[topic] = snapshot
		}

		/** Clears all snapshots and detaches both displays from their parent. */
		fun clearAll() {
			// This must run before the map is cleared, or the bitmaps can no longer be reached.
			hideAllLoadingBars()
			snapshots.clear()
			primarySnapshot?.display?.detach()
			primarySnapshot = null
			clearSecondary()
		}

		/** Retrieves and assigns the secondary snapshot for [topic], or returns null if [topic] is null or empty. */
		fun getSnapshot(topic: String?): CachedSnapshot? {
			// A null or empty topic returns early and leaves secondarySnapshot as it was.
			if (topic.isNullOrEmpty()) return null
			// A miss sets secondarySnapshot to null without detaching the previous display.
			return snapshots[topic].also { secondarySnapshot = it }
		}

		/** Detaches the primary snapshot display and nulls the reference. */
		fun clearPrimary() {
			// Clearing the primary also detaches and clears the secondary.
			primarySnapshot?.display?.detach()
			primarySnapshot = null
			clearSecondary()
		}

		/** Detaches the secondary snapshot display and nulls the reference. */
		fun clearSecondary() {
			secondarySnapshot?.display?.detach()
			secondarySnapshot = null
		}

		/**
		 * Creates a snapshot, makes it the secondary snapshot and stores it, overwriting any prior entry for [topic].
		 * @param topic cache key
		 * @param snapshot the [ValidatedLayout] display to store
		 * @param point the [Point2] scroll position at capture time
		 * @param location the location string to associate
		 */
		fun createSnapshot(topic: String, snapshot: ValidatedLayout, point: Point2, location: String ) {
			val cached = CachedSnapshot( snapshot, point, location )
			// The previous secondary is replaced without being detached.
			secondarySnapshot = cached
			snapshots[topic] = cached
		}
	}

    var index = 0
	var headerHeight = 0
	var contentWidth = 0
	var animation: TweenAnimation? = null
	var velocity = 0f
	private var interactionCount = 0
	var dragging = false
	var scrolling = false
	var side = Side.None
	val maxVisibleCards = 5
	var direction = Orientation.None
	var dragDistance = 0f
	var snapshotCache: SnapshotCache = SnapshotCache()
	var topics: SwipeTopics = SwipeTopics(null, null, null)

	/**
	 * Returns the location of the cached snapshot for [topic], or [topic] itself if there is none.
	 */
	private fun resolveLocation(topic: String?): String? =
		if (topic != null) {
			// This lookup also replaces the cache's secondary snapshot with this topic's entry, or
			// null.
			snapshotCache.getSnapshot(topic)?.location ?: topic
		} else {
			topic
	    }

	/** Gets the location string of the current topic. */
	fun resolveFirstTopic(): String? = resolveLocation(topics.current)

	/** Gets the location string of the left topic. */
	fun resolveSecondTopic(): String? = resolveLocation(topics.left)

	/** Gets the location string of the right topic. */
	fun resolveThirdTopic(): String? = resolveLocation(topics.right)

	/** Gets the top offset: top inset plus 10 plus [headerHeight], rounded. */
	fun computeTopOffset(): Float = Math.rint((App.topInset + 10 + headerHeight).toDouble()).toFloat()

	/** Cancels the running tween and nullifies it. */
	fun cancelAnimation() {
		animation?.cancel()
		animation = null
	}

	/** Increments the interaction counter. */
	fun incrementInteractionCount() {
		interactionCount++
	}

	/** The y of the card beneath when this card was pushed. */
	var startY = 0
	/** Set once the card's page has rendered; removal then skips waiting for the render end. */
	var isPageRendered = false
	/** Set while the card is being closed. */
	var closing = false
	/** Scroll correction taken at the start of a vertical pan. */
	var scrollCorrection = 0

	/** Ends a pan: the drag flag and velocity are cleared. */
	fun resetPan() {
		dragging = false
		velocity = 0f
	}
}
