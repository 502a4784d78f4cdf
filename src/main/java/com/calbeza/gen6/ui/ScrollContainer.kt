/*
 * A NestedScrollView that defers its work to ValidationManager's layout, frame, graphics and
 * validation passes. Setters only record a change and queue this view; later, updateFrame places
 * it from pixel coordinates, and validate runs width distribution and grows the inner
 * contentContainer to fit its children. Every insert, append and remove goes to contentContainer,
 * which becomes this view's child on the first onAttachedToParent; until then scheduleValidation
 * queues nothing. Drawing borrows a ShapeRenderer from GraphicsPool in draw and returns it in
 * onDraw.
 */
package com.calbeza.gen6.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.NestedScrollView
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.validation.FrameValidatable
import com.calbeza.gen6.validation.GraphicsValidatable
import com.calbeza.gen6.validation.GraphicsValidationState
import com.calbeza.gen6.validation.LayoutValidatable
import com.calbeza.gen6.validation.Nestable
import com.calbeza.gen6.validation.Validatable
import com.calbeza.gen6.validation.ValidationManager
import com.calbeza.gen6.validation.ValidationState

class ScrollContainer(context: Context) : NestedScrollView(context, null), LayoutValidatable, FrameValidatable, GraphicsValidatable, Validatable, LayoutPather, Nestable, LayoutItem, LayoutParticipant {

    // Position kept in pixels; x and y are exposed in unscaled units.
    private var pixelX: Float = 0.0f

    private var pixelY: Float = 0.0f

    override fun getX(): Float = ValidatedLayout.fromPixels(pixelX)

    /**
     * Replaces View.setX: nothing moves now. The value is stored in pixels and a frame pass is
     * queued, and updateFrame later passes it to layout(). Writing the same value again queues
     * nothing.
     */
    override fun setX(xx: Float) {
        if (ValidatedLayout.toPixels(xx) == pixelX) {
            return
        }
        pixelX = ValidatedLayout.toPixels(xx);
        invalidateFrame();
    }

    override fun getY(): Float = ValidatedLayout.fromPixels(pixelY)

    /**
     * Same as setX, for the vertical position.
     */
    override fun setY(yy: Float) {
        if (ValidatedLayout.toPixels(yy) == pixelY) {
            return
        }

        pixelY = ValidatedLayout.toPixels(yy);
        invalidateFrame();
    }

    /**
     * Stored in unscaled units. A change also sets widthInt to the truncated value, so 10.7 gives
     * 10. It marks the content dirty and queues frame, graphics and validation passes.
     */
    override var width: Float = 0.0f
        get() = field
        set(value) {
            if (value == field) {
                return
            }

            field = value
            widthInt = value.toInt()
            markLayoutDirty()
            invalidateFrame()
            invalidateGraphics()
            scheduleValidation()
        }

    /**
     * Mirrors width, with heightInt getting the truncated value.
     */
    override var height: Float = 0.0f
        get() = field
        set(value) {
            if (value == field) {
                return
            }

            field = value;
            heightInt = value.toInt()
            markLayoutDirty()
            scheduleValidation()
            invalidateFrame()
            invalidateGraphics();
        }

    override var parent: LayoutItem? = null

    override var widthInt: Int = 0
        set(value) {
            if (field == value) {
                return
            }
            field = value
        }

    override var heightInt: Int = 0
        set(value) {
            if (field == value) {
                return
            }
            field = value
        }

    /**
     * Filled by updateFrame with the drawing rect, which Android offsets by the scroll position,
     * and handed to drawContent.
     */
    private var layoutRect: Bounds = Bounds()

    var globalRect: Rect = Rect()
        private set

    override var frameInvalidated: Boolean = false

    override var percentWidth: Float = WidthFraction.NotSet.value

    override var staticWidth: Int = 0

    override var includeInLayout: Boolean = true

    override var needsLayout: Boolean = false

    /**
     * True until onAttachedToParent adds contentContainer; while true, scheduleValidation does
     * nothing.
     */
    private var needsChildAttach: Boolean = true

    override var nestLevel: Int = 0

    override var graphicsInvalidated: Boolean = false

    override var graphicsValidationState: GraphicsValidationState = GraphicsValidationState.Normal;

    /**
     * Set in draw, used and cleared in onDraw, so it is non-null only during a draw.
     */
    private var graphicsContext: ShapeRenderer? = null

    /**
     * The only view this class adds to itself, and the holder of every added child; its height
     * sets how far the view can scroll.
     */
    private val contentContainer = ValidatedLayout(context)

    /**
     * Starts true so the first updateContentHeight sizes the content.
     */
    private var layoutDirty: Boolean = true

    var scrollEnabled: Boolean = true

    val contentOffset: ContentOffset

    private val childList = mutableListOf<LayoutItem>()

    /**
     * When set, validate calls it instead of percentWidthSizer.
     */
    var percentageWidthDistributor: ((LayoutItem, LayoutProperties) -> Unit)? = null;

    override var validationState: ValidationState = ValidationState.Normal

    /**
     * Skips the request while frameInvalidated is true; this method does not set the flag itself.
     */
    private fun invalidateFrame() {
        if (frameInvalidated) {
            return ;
        }

        ValidationManager.instance.invalidateFrame(this);
    }

    /**
     * Skips the request while needsLayout is true; this method does not set the flag itself.
     */
    private fun requestLayoutPass() {
        if (needsLayout) {
            return;
        }
        ValidationManager.instance.invalidateLayout(this);
    }

    /**
     * Queues validate only when validationState is Normal and contentContainer has been attached.
     */
    private fun scheduleValidation() {
        if (validationState != ValidationState.Normal || needsChildAttach) {
            return;
        }
        ValidationManager.instance.invalidateValidatable(this);
    }

    /**
     * Unlike invalidateFrame, this sets its own flag, and validateGraphics clears it.
     */
    fun invalidateGraphics() {
        if(graphicsInvalidated) {
            return;
        }

        graphicsInvalidated = true;
        ValidationManager.instance.invalidateGraphics(this)
    }

    fun markLayoutDirty() {
        layoutDirty = true;
        scheduleValidation();
    }

    /**
     * Places the view with layout() in pixels, scaling the unscaled size by density. For example,
     * pixelX 20, width 50 and density 2 give left 20 and right 120. The drawing rect is then read
     * into layoutRect.
     */
    override fun updateFrame() {
        val start = pixelX;
        val top = pixelY;
        val end = start + (width * ValidatedLayout.density);
        val bottom = top + (height * ValidatedLayout.density);

        layout(start.toInt(), top.toInt(), end.toInt(), bottom.toInt());

        getDrawingRect(layoutRect.rect);
    }

    /**
     * nestLevel is recomputed on every call from a Nestable parent. contentContainer is added and
     * numbered only on the first call. Validation is then queued directly because
     * scheduleValidation ignored every earlier request.
     */
    override fun onAttachedToParent() {
        val parentNestable = parent;
        if(parentNestable is Nestable) {
            nestLevel = parentNestable.nestLevel + 1;
        }

        if(!needsChildAttach) {
            return;
        }

        needsChildAttach = false;

        contentContainer.parent = this;
        contentContainer.nestLevel = this.nestLevel + 1;

        addView(contentContainer);

        ValidationManager.instance.invalidateValidatable(this)
    }

    /**
     * Content height is the larger of this view's height and the lowest child bottom, so it never
     * falls below the viewport. For example, height 100 with children ending at 80 and 250 gives
     * 250.
     */
    private fun updateContentHeight() {
        if(!layoutDirty) {
            return;
        }

        // Cleared before measuring, so calls made without a new dirty mark do nothing.
        layoutDirty = false;

        var desiredHeight = height;

        for(child in contentContainer.children) {
            val bottom = child.y + child.height
            if(bottom > desiredHeight) {
                desiredHeight = bottom;
            }
        }

        contentContainer.height = desiredHeight;
        contentContainer.width = this.width;
    }

    override fun <T> insertChild(child: T, index:Int) where T:ViewGroup, T:Nestable, T:LayoutItem, T:LayoutParticipant {
        // Unlike appendChild, this does not mark the layout dirty.
        contentContainer.insertChild(child, index);
    }
    /**
     * Like insertChild, this leaves layoutDirty unchanged.
     */
    override fun <T> removeChild(child:T) where T:ViewGroup, T:LayoutItem, T:LayoutParticipant {
        contentContainer.removeChild(child);
    }

    /**
     * Marking dirty also queues validation, which recomputes the content height.
     */
    override fun <T> appendChild(child:T) where T:ViewGroup, T:Nestable, T:LayoutItem, T:LayoutParticipant {
        contentContainer.appendChild(child);
        markLayoutDirty()
    }

    /**
     * Checks only the direct children of contentContainer.
     */
    fun containsChild(child: ViewGroup): Boolean {
        return contentContainer.indexOfChild(child) != -1;
    }

    override val children: Array<LayoutItem> get() {
        return contentContainer.children;
    }

    /**
     * Runs a queued graphics pass by asking Android to redraw; onDraw then resets
     * graphicsValidationState.
     */
    override fun validateGraphics() {
        if(graphicsInvalidated) {
            graphicsInvalidated = false;
            invalidate();
        }
    }

    override fun draw(canvas: Canvas) {
        if (canvas == null) {
            ErrorReporter.Companion.trace("null canvas passed to draw()");
            return;
        }

        // Borrowed before super.draw, which calls onDraw, where the renderer is used and returned.
        graphicsContext = GraphicsPool.obtain(canvas);
        super.draw(canvas);
    }

    /**
     * Forces the dirty flag so the content height is recomputed even without an earlier mark.
     */
    override fun updateLayout() {
        layoutDirty = true;
        updateContentHeight()
    }

    /**
     * Empty here; onDraw passes it the visible rect and the borrowed renderer.
     */
    fun drawContent(rect: Bounds, graphics: ShapeRenderer) {}

    /**
     * The renderer is recycled right after drawContent, so drawContent must not keep it.
     * graphicsContext is cleared so that a later onDraw with no draw first skips drawing.
     */
    override fun onDraw(canvas: Canvas) {
        val graphics = graphicsContext;
        if(graphics != null) {
            this.drawContent(layoutRect, graphics);
            GraphicsPool.recycle(graphics);
        }
        graphicsContext = null;
        graphicsValidationState = GraphicsValidationState.Normal;
    }

    /**
     * With scrolling off, this view never intercepts, so touches reach the children.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        if (!scrollEnabled) {
            return false;
        }

        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Empty, so this view does not position its children here; placement comes from the validation
     * passes.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {

    }

    /**
     * Only ACTION_DOWN is refused when scrolling is off. Returning false for it means Android
     * sends the rest of that gesture elsewhere.
     */
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        if (ev == null || ev.getAction() != MotionEvent.ACTION_DOWN) {
            return super.onTouchEvent(ev);
        }
        if (!scrollEnabled) {
            return false;
        } else {
            return super.onTouchEvent(ev);
        }
    }

    /**
     * Ignores the argument and always sets OVER_SCROLL_NEVER.
     */
    override fun setOverScrollMode(overScrollMode: Int) {
        super.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    /**
     * The overriding accessors ignore the values passed to the constructor. They read and write
     * scrollX and scrollY directly, converting units, so contentOffset always reflects the live
     * scroll position.
     */
    init {
        this.contentOffset = object: ContentOffset(
            ValidatedLayout.fromPixels(this.getScrollX().toFloat()),
            ValidatedLayout.fromPixels(this.getScrollY().toFloat())) {
            override var x: Float
                get() = ValidatedLayout.fromPixels(this@ScrollContainer.getScrollX().toFloat())
                set(xx) {
                    this@ScrollContainer.setScrollX(ValidatedLayout.toPixels(xx).toInt());
                }
            override var y: Float
                get() = ValidatedLayout.fromPixels(this@ScrollContainer.getScrollY().toFloat())
                set(yy) {
                    this@ScrollContainer.setScrollY(ValidatedLayout.toPixels(yy).toInt());
                }
        };

    }

    fun noop() {}

    fun refreshContent() {
        contentContainer.markNeedsCreate();
    }

    /**
     * Ancestors are notified before this view queues its own layout pass. The call returns at once
     * if needsLayout is already true.
     */
    override fun notifyPather() {
        if(needsLayout == true) {
            return;
        }
        val parentPather = this.parent;
        if(parentPather is LayoutPather) {
            parentPather.notifyPather()
        }
    
        this.requestLayoutPass();
    }

    /**
     * Runs the width distributor with default LayoutProperties, where margin and gap are 0, then
     * resizes the content if it is dirty. Resetting validationState last lets scheduleValidation
     * accept new requests.
     */
    override fun validate() {
        val perWidthDistributor = percentageWidthDistributor;
        if(perWidthDistributor != null) {
            perWidthDistributor.invoke(this, LayoutProperties());
        } else {
            percentWidthSizer(this, LayoutProperties());
        }

        updateContentHeight();

        validationState = ValidationState.Normal;
    }
}
