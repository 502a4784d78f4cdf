/*
 * Hosts LayoutItem children inside a horizontally scrolling Android view, driven by the
 * ValidationManager instead of the framework layout pass. Position and size setters change values
 * only when they differ, then queue frame and graphics passes. updateFrame turns those into a
 * layout() rectangle, and validateGraphics turns the graphics flag into invalidate(). Drawing
 * borrows a pooled ShapeRenderer in draw() that onDraw hands to drawContent, and every scroll
 * invalidates the whole subtree.
 */
package com.calbeza.gen6.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import com.calbeza.gen6.validation.FrameValidatable
import com.calbeza.gen6.validation.GraphicsValidatable
import com.calbeza.gen6.validation.GraphicsValidationState
import com.calbeza.gen6.validation.LayoutValidatable
import com.calbeza.gen6.validation.Nestable
import com.calbeza.gen6.validation.ValidationManager
import com.calbeza.gen6.validation.ValidationState
import com.calbeza.gen6.validation.Validatable

class ValidatedScrollView(context: Context) : HorizontalScrollView(context), LayoutValidatable, FrameValidatable, GraphicsValidatable, Validatable, LayoutPather, Nestable, LayoutItem, LayoutParticipant {
    /**
     * Position is kept in pixels (converted in setX and setY), while _width and _height stay in
     * layout units.
     */
    private var _x = 0f
    private var _y = 0f
    private var _width = 0f
    private var _height = 0f
    private var _nestLevel = 0
    override var needsLayout = false
    override var frameInvalidated = false
    override var graphicsInvalidated = false
    private var _layoutParent: LayoutItem? = null
    override var percentWidth = WidthFraction.NotSet.value
    var percentageWidthDistributor: (LayoutItem.(parentLP: LayoutProperties) -> Unit)? = null
        set(value) {
            field = value
        }

    override var graphicsValidationState = GraphicsValidationState.Normal
    override var validationState = ValidationState.Normal
    /**
     * Set in draw(), then consumed and cleared in onDraw, so it is non-null only within one draw
     * call.
     */
    private var contentCanvas: ShapeRenderer? = null
    override var widthInt = 0
        set(value) {
            if (field == value) {
                return
            }
            field = value
        }

    override var heightInt = 0
        set(value) {
            if (field == value) {
                return
            }
            field = value
        }

    override var includeInLayout = true
    override var staticWidth = 0
    val globalRect = Rect()
    /**
     * Receives the drawing rectangle on each updateFrame and serves as the bounds passed to
     * drawContent.
     */
    private val rectS = ScaledRectF()
    /**
     * Reads and writes scrollX and scrollY through unit conversion, so assigning x scrolls the
     * view. The constructor arguments only capture the scroll at creation.
     */
    val contentOffset = object : ContentOffset(x = ValidatedLayout.fromPixels(scrollX.toFloat()), y = ValidatedLayout.fromPixels(scrollY.toFloat())) {
        override var x: Float
            get() = ValidatedLayout.fromPixels(scrollX.toFloat())
            set(value) {
                scrollX = ValidatedLayout.toPixels(value).toInt()
            }
        override var y: Float
            get() = ValidatedLayout.fromPixels(scrollY.toFloat())
            set(value) {
                scrollY = ValidatedLayout.toPixels(value).toInt()
            }
    }
    /**
     * Stays true until the first onAttachedToParent, so the view is handed to
     * invalidateValidatable only once, however often it is reattached.
     */
    private var registered = true
    private fun scheduleLayout() {
        // needsLayout being true means a layout is already pending, so returning avoids a second
        // request to the manager.
        if (needsLayout) {
            return
        }

        ValidationManager.instance.invalidateLayout(this)
    }
    // Marks the whole subtree as needing a new frame and a redraw after scrolling.
    private fun propagateInvalidation(view: LayoutItem) {
        // Only items whose flag is still clear are queued. The recursion reaches every descendant
        // through children, which is a fresh array on each access.
        if (view is FrameValidatable && !view.frameInvalidated) {
            ValidationManager.instance.invalidateFrame(view)
        }

        if (view is GraphicsValidatable && !view.graphicsInvalidated) {
            view.graphicsInvalidated = true
            ValidationManager.instance.invalidateGraphics(view)
        }
        for(x in view.children){
            propagateInvalidation(x)
        }
    }
    fun invalidateFrame() {
        if (frameInvalidated) {
            return
        }
        ValidationManager.instance.invalidateFrame(this)
    }
    fun invalidateGraphics() {
        if (graphicsInvalidated) {
            return
        }
        graphicsInvalidated = true
        ValidationManager.instance.invalidateGraphics(this)
    }
    override var width: Float
        get() = _width
        set(value) {
            if (value == _width) {
                return
            }
            _width = value
            widthInt = _width.toInt()
            invalidateFrame()
            invalidateGraphics()
            ValidationManager.instance.invalidateValidatable(this)
        }
    override var height: Float
        get() = _height
        set(value) {
            if (value == _height) {
                return
            }
            _height = value
            heightInt = _height.toInt()
            invalidateFrame()
            invalidateGraphics()
        }
    override fun updateFrame() {
        val left = _x.toInt()
        val top = _y.toInt()
        // Position is already in view pixels, but width and height are multiplied by
        // ValidatedLayout.density. Example: _x 10, width 100, scale 2 gives left 10, right 210.
        val right = (_x + (width * ValidatedLayout.density)).toInt()
        val bottom = (_y + (height * ValidatedLayout.density)).toInt()
        layout(left, top, right, bottom)
        // getDrawingRect includes the current scroll offset, so the stored bounds follow
        // scrolling.
        getDrawingRect(rectS.rect)
    }
    final override fun updateLayout() {

    }
    fun onFrameStart() {

    }

    fun onFrameEnd() {

    }

    override var nestLevel: Int
        get() = _nestLevel
        set(value) {
            _nestLevel = value
        }
    override var parent: LayoutItem?
        get() = _layoutParent
        set(value) {
            _layoutParent = value
        }
    override fun onAttachedToParent() {
        parent?.let {
            if (it is Nestable) {
                nestLevel = it.nestLevel + 1
            }
        }
        if (registered) {
            registered = false
            ValidationManager.instance.invalidateValidatable(this)
        }
    }
    override fun getX(): Float = ValidatedLayout.fromPixels(_x)

    override fun setX(p1: Float) {
        // The comparison happens after conversion, so a value that maps to the same pixel position
        // queues nothing.
        if(ValidatedLayout.toPixels(p1) == _x){
            return
        }
        _x = ValidatedLayout.toPixels(p1)
        invalidateFrame()

    }
    override fun getY(): Float = ValidatedLayout.fromPixels(_y)

    override fun setY(p1: Float) {
        if(ValidatedLayout.toPixels(p1) == _y){
            return
        }
        _y = ValidatedLayout.toPixels(p1)
        invalidateFrame()
    }

    // Over-scroll is always disabled, whatever mode is requested.
    override fun setOverScrollMode(valueOS: Int) {
        super.setOverScrollMode(View.OVER_SCROLL_NEVER)
    }

    override fun notifyPather() {
        // Requests travel upward first: each LayoutPather ancestor is notified before this view
        // schedules its own layout. The walk stops at any item whose needsLayout is already true.
        if (needsLayout) {
            return
        }
        (parent as? LayoutPather)?.notifyPather()
        scheduleLayout()
    }

    /**
     * Runs percentageWidthDistributor when one is set, otherwise percentWidthDistributor, on this
     * item with a fresh LayoutProperties, then marks validation done.
     */
    override fun validate() {
        (percentageWidthDistributor ?: percentWidthDistributor)(this, LayoutProperties())
        validationState = ValidationState.Normal
    }

    override fun validateGraphics() {
        // Clearing the flag before invalidate() lets a later change queue a new graphics pass.
        // invalidate() schedules the Android draw that runs onDraw.
        if (graphicsInvalidated) {
            graphicsInvalidated = false
            invalidate()
        }
    }

    private val childList = ArrayList<LayoutItem>()
   override fun <T : ViewGroup> insertChild(child: T, index: Int)
            where T : LayoutItem, T : Nestable, T : LayoutParticipant {
        // Only a previous ValidatedLayout parent is detached. Parent and nestLevel are set before
        // onAttachedToParent so the child sees its new depth.
        child.parent?.let { (it as? ValidatedLayout)?.detachChild(child) }
        child.parent = this
        child.nestLevel = nestLevel + 1
        child.onAttachedToParent()
        // An index at or past childCount appends. With 2 children, index 5 places the child at
        // position 2, keeping childList in the same order as the views.
        if (childCount > index) {
            childList.add(index, child)
            addView(child, index)
        } else {
            childList.add(child)
            addView(child)
        }
        child.onLayoutReset()
    }

    override fun <T : ViewGroup> appendChild(child: T)
            where T : LayoutItem, T : Nestable, T : LayoutParticipant {
        child.parent?.let { (it as? ValidatedLayout)?.detachChild(child) }
        child.parent = this
        child.nestLevel = nestLevel + 1
        child.onAttachedToParent()
        childList.add(child)
        addView(child)
        child.onLayoutReset()
    }

    override fun <T : ViewGroup> removeChild(child: T)
            where T : LayoutItem, T : LayoutParticipant {
        // A child owned by another parent is ignored, so removing it is a no-op.
        if (child.parent == this) {
            child.parent = null
            childList.remove(child)
            removeView(child)
            child.onLayoutReset()
        }
    }

    fun removeAllChildren() {
        childList.clear()
        removeAllViews()
    }
    fun getChildrenList(): List<LayoutItem> = this.childList
    override val children get() = childList.toTypedArray()

    fun drawContent(parentBounds: ScaledRectF, graphics: ShapeRenderer) {

    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    /**
     * Called from super.draw(), so contentCanvas holds the renderer obtained just before. It draws
     * within rectS and is then returned to the pool.
     */
    override fun onDraw(canvas: Canvas) {
        contentCanvas?.let {
            drawContent(rectS, it)
            GraphicsPool.recycle(it)
        }
        contentCanvas = null
        graphicsValidationState = GraphicsValidationState.Normal
    }
    override fun draw(canvas: Canvas) {
        canvas?.let { contentCanvas = GraphicsPool.obtain(canvas) }
        super.draw(canvas)
    }

    /**
     * This empty override means HorizontalScrollView's own child placement never runs.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {

    }

    /**
     * A scroll moves every descendant on screen, so the whole subtree is queued for frame and
     * graphics passes.
     */
    override fun onScrollChanged(left: Int, top: Int, oldLeft: Int, oldTop: Int) {
        super.onScrollChanged(left, top, oldLeft, oldTop)
        propagateInvalidation(this)
    }
}
