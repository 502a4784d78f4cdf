/*
 * Batches invalidation requests into one pass on the main dispatcher and merges repeated requests
 * for the same object. Callers mark objects through the invalidate methods or queue functions with
 * invokeLater; each call records the object in a queue and asks for a pass only when the request
 * flag is clear. A pass runs queued functions, then validations until none remain, then layouts
 * from the deepest nest level down, then frames, then graphics. Every stage detaches its queue
 * before running, so work queued during a pass lands in fresh queues, and an exception in one item
 * is reported without stopping the rest.
 */
package com.calbeza.gen6.validation

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.reporting.ErrorReporter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ValidationManager {

    companion object {
        val instance = ValidationManager()
        @JvmStatic fun warmUp() {  }
        @JvmStatic fun tearDown() {  }
    }

    //Main Function Queue
    private val functionQueue = FunctionQueue()

    //Validation properties
    private val validationMaxDepth = 50
    /**
     * Counts validatables enqueued since the buckets were last swapped out; runValidationPass
     * keeps validating while it is above zero.
     */
    private var pendingValidations = 0
    /**
     * One bucket per nest level, created on first use, so nestLevel must lie between 0 and 49 or
     * invalidateValidatable throws an index error.
     */
    private var validationQueues = arrayOfNulls<ArrayList<Validatable>>(validationMaxDepth)

    //Layout properties
    private var pendingLayouts = 0
    /**
     * Layout buckets indexed by nest level like validationQueues; pendingLayouts only signals that
     * some bucket has an entry.
     */
    var layoutQueues = arrayOfNulls<ArrayList<LayoutValidatable>>(validationMaxDepth)

    //Frame properties
    private var frameQueue = ArrayList<FrameValidatable>()

    //Graphics properties
    var graphicsQueue = ArrayList<GraphicsValidatable>()

    //The main frame request
    private var frameRequested = false

    /**
     * While the flag is set, further calls return at once, so many invalidations made before the
     * pass share one launch.
     */
    private fun requestFrame() {
        if (frameRequested) return
        frameRequested = true
        //request the frame
        CoroutineScope(Dispatchers.Main).launch {
            // Rechecked because endFrame may already have cleared the flag and run the pass;
            // clearing it before the pass lets invalidations made during the pass request the next
            // one.
            if (frameRequested) {
                frameRequested = false
                runValidationPass()
            }
        }
    }

    /**
     * Work a stage queues for a later stage runs in this pass, for example a validate() that
     * invalidates a layout; work a stage queues for itself or an earlier stage waits for the next
     * pass, except validations, which loop here.
     */
    private fun runValidationPass() {
        //update the function queue - if any exception occurs in a function it will be caught within the run method
        if (functionQueue.size() > 0) functionQueue.runAll()
        //update all validation sequentially
        while (pendingValidations > 0) validateInvalidated()
        //update all layouts, highest nest level first
        if (pendingLayouts > 0) updateLayouts()
        //update all frame updatables
        if (frameQueue.size > 0) updateFrames()
        //update all Graphics updatables
        if (graphicsQueue.size > 0) validateGraphicsQueue()
    }

    /**
     * Swaps in empty buckets and zeroes the counter before validating, so objects invalidated
     * inside validate() go into the new buckets and make the caller loop again. Example: a level 3
     * item whose validate() invalidates a level 1 item leaves pendingValidations at 1, so a second
     * round validates that item. Buckets run from level 0 upward.
     */
    private fun validateInvalidated() {
        val originalQueues = validationQueues
        validationQueues = arrayOfNulls(validationMaxDepth)
        pendingValidations = 0
        originalQueues.forEach {
            it?.forEach {
                // Entries whose state went back to Normal after being queued are skipped; setting
                // Validating lets invalidateValidatable accept the object again during its own
                // validate().
                if(it.validationState != ValidationState.Normal) {
                    it.validationState = ValidationState.Validating
                    try {
                        it.validate()
                    } catch (err: Exception) {
                        ErrorReporter.trace("Error validating " + it.javaClass.name, err.message.toString() + " -> " + err.cause.toString() + " -> Trace: " + err.stackTrace.joinToString(" -> "))
                    }
                }
            }
        }
    }

    /**
     * Detaches the list and clears each flag before updateFrame, so a frame that invalidates
     * itself is queued for the next pass instead of being dropped as a duplicate.
     */
    private fun updateFrames() {
        val originalFrames = frameQueue
        frameQueue = ArrayList()
        for (frame in originalFrames) {
            frame.frameInvalidated = false
            try {
                frame.updateFrame()
            } catch (err: Exception) {
                ErrorReporter.trace("Error during updateFrame on " + frame.javaClass.name, err.message.toString())
            }
        }
    }

    fun validateGraphicsQueue() {
        val originalGraphicsQueue = graphicsQueue
        graphicsQueue = ArrayList()
        for(update in originalGraphicsQueue) {
            // An entry already back to Normal is not validated; only its graphicsInvalidated flag
            // is cleared.
            if(update.graphicsValidationState == GraphicsValidationState.Normal) {
                update.graphicsInvalidated = false
                continue
            } else {
                // Setting Validating lets invalidateGraphics queue the object again during
                // validateGraphics, since that method only skips objects still Invalidated.
                update.graphicsValidationState = GraphicsValidationState.Validating
                try {
                    update.validateGraphics()
                } catch (err: Exception) {
                    ErrorReporter.trace("Error during validateGraphics on " + update.javaClass.name, err.message.toString())
                }
            }
        }
    }

    /**
     * Walks the buckets from index 49 down to 0, so higher nest levels lay out before lower ones.
     * Unlike validations this is not looped: layouts invalidated here go into the fresh buckets
     * and wait for the next pass.
     */
    fun updateLayouts() {
        val originalQueues = layoutQueues
        layoutQueues = arrayOfNulls(validationMaxDepth)
        pendingLayouts = 0
        for(index in originalQueues.size-1 downTo 0) {
            val view = originalQueues[index]
            originalQueues[index] = null
            // Levels that never received an entry were never allocated and stay null.
            if (view == null) continue
            view.forEach { layoutValidatable ->
                layoutValidatable.needsLayout = false
                try {
                    layoutValidatable.updateLayout()
                }
                catch (err : Exception) {
                    ErrorReporter.trace("Error during updateLayout on " + layoutValidatable.javaClass.name, err.message.toString())
                }
            }
        }
    }

    /**
     * Functions waiting for the data layer; markReady moves them into the function queue.
     */
    private val readyQueue = ArrayList<() -> Unit>()

    /** The data layer is ready once the sports configuration has been parsed. */
    fun isReady() = DataRegistry.sportsConfig.parsed

    /** Runs func now when ready, else in the pass after the sports configuration's parse ends. */
    fun whenReady(func: () -> Unit) {
        // When already ready, func runs at once in the caller instead of waiting for a pass.
        if (isReady()) func() else readyQueue.add(func)
    }

    /** Called by SportsConfiguration when a parse ends: the waiting functions run in the next pass. */
    fun markReady() {
        // Snapshotting then clearing empties the wait list before anything is queued; each
        // function then runs in the next pass through the function queue, not during this call.
        readyQueue.toList().also { readyQueue.clear() }.forEach { invokeLater(it) }
    }

    /**
     * Queued functions run first in the next pass, in the order they were enqueued.
     */
    fun invokeLater(func: () -> Unit) {
        functionQueue.enqueue(func)
        if (!frameRequested) requestFrame()
    }

    /**
     * Runs the pass synchronously. Clearing the flag first makes any already-launched pass
     * skip unless more work is queued.
     */
    fun endFrame() {
        // A launched pass that has not started yet finds the flag false and skips, unless an
        // invalidation during or after this pass set it again.
        frameRequested = false
        runValidationPass()
    }

    fun invalidateFrame(frameValidatable: FrameValidatable) {
        // The flag stays set until updateFrames clears it, so repeated calls before then queue the
        // object only once.
        if (frameValidatable.frameInvalidated) return
        frameValidatable.frameInvalidated = true
        frameQueue.add(frameValidatable)
        if(!frameRequested) requestFrame()
    }

    fun invalidateGraphics(graphicsValidatable: GraphicsValidatable) {
        // Only the Invalidated state blocks requeueing; objects in Normal or Validating are added
        // again.
        if (graphicsValidatable.graphicsValidationState == GraphicsValidationState.Invalidated) return
        graphicsValidatable.graphicsValidationState = GraphicsValidationState.Invalidated
        graphicsQueue.add(graphicsValidatable)
        if(!frameRequested) requestFrame()
    }

    fun invalidateLayout(layoutValidatable: LayoutValidatable) {
        if (layoutValidatable.needsLayout) return
        layoutValidatable.needsLayout = true
        // Creates the bucket for this nest level on first use.
        if (layoutQueues[layoutValidatable.nestLevel] == null) layoutQueues[layoutValidatable.nestLevel] = ArrayList()
        layoutQueues[layoutValidatable.nestLevel]?.add(layoutValidatable)
        // Any nonzero count makes the next pass call updateLayouts.
        pendingLayouts++
        if (!frameRequested) requestFrame()
    }

    fun invalidateValidatable(validatable: Validatable) {
        // Only the Invalidated state blocks requeueing, so an object in Validating can be queued
        // again for a later round.
        if (validatable.validationState == ValidationState.Invalidated) return
        validatable.validationState = ValidationState.Invalidated
        if (validationQueues[validatable.nestLevel] == null) validationQueues[validatable.nestLevel] = ArrayList()
        validationQueues[validatable.nestLevel]?.add(validatable)
        // Each increment keeps runValidationPass looping until every bucket has been drained.
        pendingValidations++
        if (!frameRequested) requestFrame()
    }
}
