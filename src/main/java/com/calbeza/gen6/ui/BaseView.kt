/*
 * Runs a ViewGroup whose layout and drawing are deferred through ValidationManager. Setters only
 * record dirty flags and register the view. A later validate pass runs onCreateChildren and then
 * onLayoutRequested, and validateGraphics turns a graphics change into a platform invalidate.
 * During drawing, draw takes a renderer from GraphicsPool, and onDraw hands it to paintGraphics
 * with the dp drawing rect before recycling it. Frame values are kept in two units (x and y in
 * pixels, width and height in dp) and reach the platform only in updateFrame. The companion object
 * holds the shared density and the alignment helpers, and BitmapPool recycles bitmaps.
 */
package com.calbeza.gen6.ui

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.gen6.validation.FrameValidatable
import com.calbeza.gen6.validation.GraphicsValidatable
import com.calbeza.gen6.validation.GraphicsValidationState
import com.calbeza.gen6.validation.Nestable
import com.calbeza.gen6.validation.ValidationManager
import com.calbeza.gen6.validation.ValidationState
import com.calbeza.gen6.validation.Validatable
import kotlin.math.floor

/**
 * Keeps its own frame and dirty flags instead of using measure and layout; onLayout is empty, so
 * position and size reach the platform only through updateFrame.
 */
open class ValidatedLayout(context: Context) : ViewGroup(context), Validatable, FrameValidatable, GraphicsValidatable, LayoutPather, LayoutItem, LayoutParticipant {

    override var parent: LayoutItem? = null
    /**
     * Set by markNeedsCreate and on first attachment; validate clears it and then calls
     * onCreateChildren.
     */
    private var needsUpdate = false
    override var graphicsInvalidated = false
    override var frameInvalidated = false
    /**
     * Set when width changes or on first attachment; validate consumes it by calling
     * onLayoutRequested.
     */
    private var needsLayoutRefresh = false
    /**
     * Stays true until the first onAttachedToParent; while true, queueValidation does not register
     * with the ValidationManager, so changes made before attachment are only recorded in the
     * flags.
     */
    internal var needsCreateChildren = true
    /**
     * Once markTransparent sets it, isOpaque reports false whatever the platform would answer.
     */
    private var transparent = false

    /**
     * Refreshed from getDrawingRect in updateFrame and passed to paintGraphics; its Rect holds
     * pixels and its RectF side holds the same bounds divided by density.
     */
    private val drawingRect by lazy { ScaledRectF(0f, 0f, 0f, 0f) }
    val globalRect by lazy { Rect() }
    /**
     * Renderer obtained in draw and consumed in onDraw; null outside a draw pass.
     */
    private var pendingGraphics: ShapeRenderer? = null
    private var pendingVisibility = false
    /**
     * True from ACTION_DOWN until the pointer leaves the screen bounds or ACTION_UP arrives; the
     * tap handler runs only if it is still true on up.
     */
    private var tapArmed = false

    // Frame values; x and y are stored in device pixels
    private var layoutWidth = 0f
    private var layoutHeight = 0f
    private var layoutX = 0f
    private var layoutY = 0f

    /**
     * A non-null provider turns clipToOutline on and null turns it off; an equal value returns
     * early so the outline is not reapplied.
     */
    var clipOutline: ViewOutlineProvider? = null
        set(value) {
            if (field == value) return
            field = value
            clipToOutline = value != null
            outlineProvider = field
        }

    /**
     * Delegates straight to clipChildren, so reads reflect the current ViewGroup state.
     */
    var clipsToBounds: Boolean
        get() = clipChildren
        set(value) {
            clipChildren = value
        }

    override var percentWidth = WidthFraction.NotSet.value

    // ====== LayoutItem overrides ======
    override var widthInt = 0
    override var heightInt = 0

    override var staticWidth = 0
    override var includeInLayout = true

    /**
     * Width is kept in dp and multiplied by density in updateFrame; widthInt truncates, so 12.7
     * gives 12. A change marks layout dirty, so onLayoutRequested runs, and queues frame and
     * graphics work.
     */
    override var width: Float
        get() = layoutWidth
        set(width) {
        if (layoutWidth == width) return

        layoutWidth = width
        widthInt = width.toInt()
        markLayoutDirty()
        invalidateFrame()
        invalidateGraphics()
    }

    /**
     * A height change queues frame and graphics work but does not set needsLayoutRefresh.
     */
    override var height: Float
        get() = layoutHeight
        set(height) {
        if (layoutHeight == height) return

        layoutHeight = height
        heightInt = height.toInt()
        invalidateFrame()
        invalidateGraphics()
    }

    /**
     * x is stored in pixels and returned in dp: with density 2 and layoutX 30, getX gives 15.
     */
    override fun getX(): Float = layoutX / density

    override fun setX(x: Float) {
        // Compares after scaling, so setting the same dp value twice does no work.
        if (x * density == layoutX) return

        layoutX = x * density
        invalidateFrame()
    }

    override fun getY(): Float = layoutY / density

    override fun setY(y: Float) {
        if (y * density == layoutY) return

        layoutY = y * density
        invalidateFrame()
    }


    /**
     * Requests an onLayoutRequested call on the next validate pass.
     */
    fun markLayoutDirty() {
        needsLayoutRefresh = true
        queueValidation()
    }

    /**
     * Called when this view is attached to a parent, before it is added to the parent's views.
     */
    final override fun onAttachedToParent() {

        // Nest level becomes one deeper than the parent's, but only when the parent is a
        // Nestable.
        val parentItem = parent
        if (parentItem is Nestable)
            nestLevel = parentItem.nestLevel + 1

        // Gives the view its class name as a default accessibility description when none is set.
        contentDescription = contentDescription ?: this::class.simpleName

        // Runs once per instance because the flag is cleared first, so later reattachment does not
        // recreate children; the view registers directly with the ValidationManager rather than
        // through queueValidation.
        if (needsCreateChildren) {
            needsCreateChildren = false
            needsUpdate = true
            needsLayoutRefresh = true
            ValidationManager.instance.invalidateValidatable(this)

            // createChildren runs synchronously here, while onCreateChildren and onLayoutRequested
            // wait for validate.
            createChildren()
        }
    }

    override var nestLevel: Int = 0

    /**
     * Returns early if frameInvalidated is already set; otherwise registers the view for frame
     * validation.
     */
    fun invalidateFrame() {
        if (frameInvalidated) return
        ValidationManager.instance.invalidateFrame(this)
    }

    /**
     * The flag is set before registering, so repeated calls register the view once until
     * validateGraphics clears it.
     */
    fun invalidateGraphics() {
        if (graphicsInvalidated) return
        graphicsInvalidated = true
        ValidationManager.instance.invalidateGraphics(this)
    }

    /**
     * Schedules onCreateChildren for the next validate pass.
     */
    fun markNeedsCreate() {
        needsUpdate = true
        queueValidation()
    }

    // ====== LayoutParticipant overrides ======

    override var validationState = ValidationState.Normal

    override var graphicsValidationState = GraphicsValidationState.Normal

    init {
        // A ViewGroup skips onDraw by default; without this, paintGraphics would never run.
        setWillNotDraw(false)
    }
    // ====== ValidatedLayout Hooks ======

    /**
     * Called at first attachment, to construct visual children.
     */
    open fun createChildren() {
    }

    /**
     * Called during validation after the width has changed or on first attachment.
     */
    open fun onLayoutRequested() {
    }

    /**
     * Called from onInterceptTouchEvent; returning false keeps the touch in this view.
     */
    open fun isTouchPassable(point: Point2, event: MotionEvent?): Boolean {
        return true;
    }

    open fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
    }

    open fun onCreateChildren() {}

    // ====== Validatable methods ======

    private fun queueValidation() {
        // Registers only while validationState is Normal and after first attachment; otherwise the
        // set flags wait for a later validate.
        if (validationState == ValidationState.Normal && !needsCreateChildren) {
            ValidationManager.instance.invalidateValidatable(this)
        }
    }

    /**
     * onCreateChildren runs before onLayoutRequested so that layout sees children just created;
     * validationState returns to Normal at the end, which lets queueValidation register the view
     * again.
     */
    final override fun validate() {
        if (needsUpdate) {
            needsUpdate = false
            onCreateChildren()
        }
        if (needsLayoutRefresh) {
            needsLayoutRefresh = false
            onLayoutRequested()
        }
        validationState = ValidationState.Normal
    }

    /**
     * Validator for graphics.
     */
    final override fun validateGraphics() {
        // Turns a pending graphics change into a platform invalidate, which later leads to draw
        // and onDraw.
        if (graphicsInvalidated) {
            graphicsInvalidated = false
            invalidate()
        }
    }

    public override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        onAttachedHook()
    }

    fun onAttachedHook() {

    }

    // ====== ViewGroup methods ======

    public final override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Intentionally empty: each view applies its own frame in updateFrame()
    }

    final override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        return super.dispatchTouchEvent(ev)
    }

    final override fun setWillNotDraw(willNotDraw: Boolean) {
        super.setWillNotDraw(willNotDraw)
    }

    /**
     * Applies the scaled frame to the view's layout.
     */
    override fun updateFrame() {
        // x and y are already pixels, while width and height are multiplied by density: with
        // density 2, x 10 dp (layoutX 20) and width 50 dp, left is 20 and right is 120.
        layout(layoutX.toInt(), layoutY.toInt(), (width*density + layoutX).toInt(), (height*density + layoutY).toInt())

        if (pendingVisibility) {
            pendingVisibility = false
            visibility = if (visible) GONE else VISIBLE
        }

        // Refreshes the pixel rect from the view and then its dp RectF, so paintGraphics gets
        // current bounds.
        getDrawingRect(drawingRect.rect)
        drawingRect.syncRectF()
    }

    /**
     * Mirrors the ViewGroup's children as LayoutItems; the child methods below change both lists
     * together.
     */
    val childList: MutableList<LayoutItem> by lazy {
        ArrayList<LayoutItem>()
    }

    /**
     * Builds a new array on each read, so later child changes do not affect an array already
     * returned.
     */
    override val children: Array<LayoutItem> get() = childList.toTypedArray()

    /**
     * Does nothing unless this view is the child's parent; unlike detachChild, it ends with
     * onLayoutReset on the child.
     */
    final override fun <T> removeChild(child: T) where T : ViewGroup, T : LayoutItem, T : LayoutParticipant {
        if (child.parent == this) {
            child.parent = null
            childList.remove(child)
            removeView(child)
            child.onLayoutReset()
        }
    }

    fun <T> detachChild(child: T) where T : ViewGroup, T : LayoutItem, T : LayoutParticipant {
        if (child.parent == this) {
            child.parent = null
            childList.remove(child)
            removeView(child)
        }
    }

    /**
     * The child's nest level becomes one deeper than this view's; onAttachedToParent runs before
     * addView, so createChildren on first attachment happens before the child enters the view
     * hierarchy.
     */
    override fun <T> appendChild(child: T) where T : ViewGroup, T : Nestable, T : LayoutItem, T : LayoutParticipant {
        // A child with a ValidatedLayout parent is detached first, without a layout reset, so it is never
        // in two child lists.
        child.parent?.let {
            if (it is ValidatedLayout?) {
                it?.detachChild(child)
            }
        }
        child.parent = this
        child.nestLevel=nestLevel + 1

        child.onAttachedToParent()
        childList.add(child)
        addView(child)
        child.onLayoutReset()
    }

    /**
     * An index at or past childCount appends instead: with 3 children, index 3 or 7 adds at the
     * end. childCount counts platform views, which these methods keep in step with childList.
     */
    override fun <T> insertChild(child: T, index: Int) where T : ViewGroup, T : Nestable, T : LayoutItem, T : LayoutParticipant {
        child.parent?.let {
            if (it is ValidatedLayout?) {
                it?.detachChild(child)
            }
        }
        child.parent = this
        child.nestLevel=nestLevel + 1

        child.onAttachedToParent()
        if (childCount > index) {
            childList.add(index, child)
            addView(child, index)
        } else {
            childList.add(child)
            addView(child)
        }
        child.onLayoutReset()
    }

    /**
     * Empties both lists without clearing the children's parent fields or calling onLayoutReset.
     */
    fun clearChildren() {
        childList.clear()
        removeAllViews()
    }

    /**
     * Removes itself through the parent if there is one, then calls onLayoutReset even when there
     * was no parent.
     */
    open fun detach() {
        parent?.removeChild(this)
        onLayoutReset()
    }

    final override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // A null event is intercepted.
        if (ev == null) return true

        // Raw screen pixels are divided by density so isTouchPassable gets dp: with density 2,
        // rawX 300 gives 150.
        val x: Float = ev.rawX / density
        val y: Float = ev.rawY / density

        // Returning true intercepts, so children never see the gesture when isTouchPassable
        // returns false.
        return if (isTouchPassable(Point2(x, y), ev)) super.onInterceptTouchEvent(ev) else true
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {

        // Without interaction enabled and a handler set, touches fall back to platform behaviour.
        if (!userInteractionEnabled || tapHandler == null) return super.onTouchEvent(event)

        if (event == null) return performClick()

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                tapArmed=true
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Recomputes the screen bounds on each move; leaving them disarms the tap until
                // the next down.
                val location = intArrayOf(0, 0)
                getLocationOnScreen(location)
                globalRect.set(Rect(location[0], location[1], (width * density + location[0]).toInt(), (height * density + location[1]).toInt()))

                val inBounds = globalRect.contains(event.rawX.toInt(), event.rawY.toInt())
                if (!inBounds)
                    tapArmed=false

                return true
            }
            MotionEvent.ACTION_UP -> {
                if (!tapArmed) return true
                tapArmed=false

                // The handler receives raw screen pixels, not the dp values used in
                // onInterceptTouchEvent.
                val h = tapHandler ?: return true
                h(TapEvent(Point2(event.rawX, event.rawY), event))

                return performClick()
            }
        }
        return true
    }

    /**
     * Reports the click as handled whatever the super call returns.
     */
    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    // ====== Screen properties ======

    open var userInteractionEnabled = true

    // Obtains a renderer for the canvas before drawing
    final override fun draw(canvas: Canvas) {
        if (canvas != null) {
            // The renderer is held until onDraw, which super.draw calls during this same pass.
            pendingGraphics = GraphicsPool.obtain(canvas)
        }
        super.draw(canvas)
    }

    // Paints the pending renderer into the drawing rect and returns it to the pool
    public final override fun onDraw(canvas: Canvas) {
        // With no renderer, nothing is painted, but the state still becomes Normal.
        val newGraphics = pendingGraphics
        if (newGraphics != null) {
            paintGraphics(drawingRect, newGraphics)
            GraphicsPool.recycle(newGraphics)
            pendingGraphics = null
        }
        graphicsValidationState = GraphicsValidationState.Normal
    }

    /**
     * Hiding uses GONE rather than INVISIBLE.
     */
    var visible = true
        set(value) {
            if (field == value) return
            field = value
            visibility = if (value) VISIBLE else GONE
            invalidateGraphics()
        }

    /**
     * Draws into a bitmap of the current pixel size, either reused from the pool (erased to black
     * on release) or newly created; the caller holds it until passing it to BitmapPool.release.
     */
    fun captureBitmap(): Bitmap {
        val snapshot = BitmapPool.obtainBitmap(getWidth(), getHeight())
        draw(Canvas(snapshot))
        return snapshot
    }

    fun markTransparent() {
        transparent = true
    }

    final override fun isOpaque(): Boolean {
        if (transparent) return false

        return super.isOpaque()
    }

    /**
     * Allocates a new bitmap rather than using BitmapPool, and copies the dp width and height to
     * the returned view.
     */
    fun snapshot(): BitmapView {
        val bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888)
        draw(Canvas(bitmap))
        val result = BitmapView(context)
        result.image = bitmap
        result.width = width
        result.height = height

        return result
    }

    /**
     * Converts the window position from pixels to dp.
     */
    val windowLocation: Point2 get() {
        val location = intArrayOf(0, 0)
        getLocationInWindow(location)
        return Point2(location[0] / density, location[1] / density)
    }

    open var tapHandler: ((TapEvent) -> Unit)? = null

    /**
     * Each ValidatedLayout forwards one level up, until a parent is null or is not a LayoutPather.
     */
    override fun notifyPather() {
        val parent = (parent ?: return)
        if (parent is LayoutPather) {
            (parent as LayoutPather).notifyPather()
        }
    }

    companion object {
        /** Gets density value */ var density = 0f
            private set

        /**
         * Reads the display density of the device.
         */
        fun setDensityFromSystem() {
            density = Resources.getSystem().displayMetrics.density
        }

        /**
         * The item is positioned relative to the target's size only, except in placeBelow, which
         * also adds target.y so the item sits under the target.
         */
        val alignOps = object : LayoutCallbacks {
            override fun alignRight(target: LayoutItem, item: LayoutItem) {
                item.x = target.width - item.width
            }
            override fun align(target: LayoutItem, item: LayoutItem) {
                // Floors to whole dp: a target of 101 and an item of 50 give floor(25.5) = 25.
                item.x = floor(target.width / 2f - item.width / 2f)
            }
            override fun placeBelow(target: LayoutItem, item: LayoutItem) {
                item.y = target.height + target.y
            }
            override fun centerVertically(target: LayoutItem, item: LayoutItem) {
                item.y = floor(target.height / 2f - item.height / 2f)
            }
            override fun alignYToBottom(target: LayoutItem, item: LayoutItem) {
                item.y = target.height - item.height
            }
            // The item spans from offset to the target's bottom: a target of 200 with offset 40
            // gives height 160 at y 40.
            override fun fillHeightFromOffset(target: LayoutItem, item: LayoutItem, offset: Float) {
                item.height = target.height - offset
                item.y = offset
            }
            override fun fillWidthFromOffset(target: LayoutItem, item: LayoutItem, offset: Float) {
                item.width = target.width - offset
                item.x = offset
            }
            override fun placeBelow(target: LayoutItem, item: LayoutItem, offset: Float) {
                item.y = target.height + target.y + offset
            }
            override fun alignXToRight(target: LayoutItem, item: LayoutItem, offset: Float) {
                item.x = target.width - item.width - offset
            }
            override fun alignYToBottom(target: LayoutItem, item: LayoutItem, offset: Float) {
                item.y = target.height - item.height - offset
            }

        }
    }

    class BitmapPool {
        companion object {
            /**
             * Shared by the whole process and holds at most 10 bitmaps.
             */
            private val pool = ArrayList<Bitmap>()

            fun emptyPool() {
                InfoReporter.log(LogGroup.GEN6_ENTRY, "Bitmap Pool Cleared")
                pool.clear()
            }

            /**
             * Returns a pooled bitmap of the given size, or a new black one.
             */
            fun obtainBitmap(width: Int, height: Int): Bitmap {
                // Returns the first exact size match; the return inside forEachIndexed exits the
                // whole function, so removeAt does not disturb the iteration.
                if (pool.size > 0) {
                    pool.forEachIndexed { index, bitmap ->
                        if (bitmap.width == width && bitmap.height == height) {
                            return pool.removeAt(index)
                        }
                    }
                }
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                bitmap.eraseColor(Color.BLACK)
                return bitmap
            }

            /**
             * Erases a bitmap to black before pooling it; with reuse false or a full pool, the
             * bitmap is not kept.
             */
            fun release(bitmap: Bitmap, reuse: Boolean) {
                if (reuse && pool.size < 10) {
                    bitmap.eraseColor(Color.BLACK)
                    pool.add(bitmap)
                }
            }
        }
    }
}
