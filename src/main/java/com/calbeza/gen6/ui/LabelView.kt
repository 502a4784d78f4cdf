/*
 * Wraps a single-line Android TextView inside a ValidatedLayout and turns text and style changes
 * into deferred rebuild and relayout work. Setters raise the textChanged, formatChanged and
 * validateSize flags. onCreateChildren pushes pending text and style onto the TextView,
 * onLayoutRequested measures it and can size this view to the text, and updateFrame places it
 * inside the padded frame. Sizes are kept in density-independent units and multiplied by density
 * whenever the TextView's pixel values are set. addRangeTapHandler maps character ranges to
 * rectangles, one per line, and installs a tap handler that runs the callback of the first
 * rectangle containing the touch.
 */
package com.calbeza.gen6.ui

import android.content.Context
import android.graphics.RectF
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import com.calbeza.gen6.validation.ValidationState
import kotlin.math.ceil

open class LabelView(context: Context) : ValidatedLayout(context), TextInput {

    /**
     * An equal value returns early to avoid a needless rebuild; otherwise the text and size are
     * flagged as pending and child recreation and relayout are requested.
     */
    override var text: String = ""
        set(value) {
            if (field == value) {
                return
            }

            field = value

            textChanged = true
            validateSize = true

            markNeedsCreate()
            markLayoutDirty()
            notifyPather()
        }

    override var textFormat: TextStyle? = null
        set(value) {
            if (field == value) {
                return
            }

            field = value

            // Only recreation is requested here; onCreateChildren derives validateSize from this
            // flag.
            formatChanged = true
            markNeedsCreate()
        }

    open val label: TextView by lazy { TextView(context) }
    var autoSizeToTextWidth = false
    var autoSizeToTextHeight = false

    /**
     * Rectangles are in the TextView's own pixel coordinates, appended once for each line a
     * registered range spans.
     */
    private val rangeTapHandlers by lazy { arrayListOf<TextTouchRect>() }

    /**
     * Left inset in density-independent units; it shifts the TextView's left edge and is added
     * back when width is sized to the text.
     */
    var paddingLeft = 0f
        set(value) {
            if (field == value) {
                return
            }

            field = value
            invalidateFrame()
        }

    var paddingTop = 0f
        set(value) {
            if (field == value) {
                return
            }

            field = value
            invalidateFrame()
        }

    private var formatChanged = false
    var validateSize = false
    var textChanged = false

    override var width: Float
        get() = super.width
        set(value) {
            // The size flag is raised only on a real change; onLayoutRequested writes super.width
            // directly so that its own resize does not raise the flag again.
            if (value != super.width) {
                validateSize = true
            }
            super.width = value
        }

    override var height: Float
        get() = super.height
        set(value) {
            if (value != super.height) {
                validateSize = true
            }
            super.height = value
        }

    override fun createChildren() {
        // addView is not a TextView method, so inside this block it resolves to this container and
        // attaches the TextView as its child.
        label.apply {
            isSingleLine = true
            maxLines = 1

            addView(label)
        }
    }

    override fun onCreateChildren() {
        // Either pending change means the measured text size may differ, so the size is
        // re-validated on the next layout pass.
        validateSize = formatChanged || textChanged

        if (formatChanged) {
            formatChanged = false

            textFormat?.let { format ->
                label.apply {
                    applyFont(font = format.typeface,
                        style = format.style)

                    setTextColor(format.color.argb)
                    setTextSize(TypedValue.COMPLEX_UNIT_DIP, format.fontSize.toFloat())

                    setLineSpacing(format.lineSpacing.toFloat(), 1f)
                    // Falls back to left alignment when the format has no alignment.
                    gravity = textFormat?.alignment?.value ?: Gravity.Left.value

                    // TruncateHead maps to START and TruncateMiddle to MIDDLE; every other mode,
                    // including none, ellipsizes at the END.
                    ellipsize = when(format.lineBreakMode) {
                        TextTruncation.TruncateHead -> TextUtils.TruncateAt.START
                        TextTruncation.TruncateMiddle -> TextUtils.TruncateAt.MIDDLE
                        else -> TextUtils.TruncateAt.END
                    }
                }
            }
        }

        if (textChanged) {
            textChanged = false
            label.text = text
        }
    }

    final override val formatter: Size get() {
        // Validating first makes the TextView hold any pending text and style before it is
        // measured.
        if (validationState == ValidationState.Invalidated) {
            validate()
        }

        // measure(0, 0) passes UNSPECIFIED specs, so the size is the text's natural size,
        // converted back to density-independent units and rounded up, e.g. 50.5 becomes 51.
        label.measure(0, 0)
        return Size(
            width = ceil(ValidatedLayout.fromPixels(label.measuredWidth.toFloat())).toInt(),
            height = ceil(ValidatedLayout.fromPixels(label.measuredHeight.toFloat())).toInt()
        )
    }

    override fun onLayoutRequested() {
        if (validateSize) {
            validateSize = false

            // When the width is fixed and positive, the text is capped at this view's width in
            // pixels, e.g. widthInt 120 at density 2.5 gives maxWidth 300. Otherwise the parent's
            // positive width is used, and with neither, maxWidth stays as it was.
            if (autoSizeToTextWidth.not() && widthInt > 0) {
                label.maxWidth = ceil((when {
                    widthInt > 0 -> widthInt.toFloat()
                    else -> (parent?.widthInt ?: 0).toFloat()
                } * density)).toInt()
            } else if ((parent?.widthInt ?: -1) > 0) {
                label.maxWidth = ceil((parent?.widthInt ?: 0) * density).toInt()
            }

            // if the width and / or height should match the text size, calculate them
            label.measure(0, 0)

            if (autoSizeToTextWidth) {
                // Writing super.width skips this class's width setter, so this resize does not
                // raise validateSize again; the padding is added so the text still fits after the
                // inset.
                super.width = ceil(ValidatedLayout.fromPixels(label.measuredWidth.toFloat())) + paddingLeft
            }

            if (autoSizeToTextHeight) {
                super.height = ceil(ValidatedLayout.fromPixels(label.measuredHeight.toFloat())) + paddingTop
            }
        }
    }

    override fun updateFrame() {
        super.updateFrame()
        // Space left for the text in pixels, e.g. width 100, paddingLeft 10 and density 2 give
        // 180.
        val measuredWidth = ceil((width - paddingLeft) * density).toInt()
        val measuredHeight = ceil((height - paddingTop) * density).toInt()

        label.layout(
            ceil(paddingLeft * density).toInt(),
            ceil(paddingTop * density).toInt(),
            ceil(width * density).toInt(),
            ceil(height * density).toInt(),
        )
        // An exact measure after layout keeps the TextView's measured size equal to the padded
        // frame it was just given.
        label.measure(
            View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(measuredHeight,
                View.MeasureSpec.EXACTLY)
        )

        label.height = measuredHeight
    }

    /**
     * start and end are character offsets into the label's text, and callback runs when a tap
     * lands inside any line segment of that range.
     */
    fun addRangeTapHandler(start: Int, end: Int, callback: () -> Unit) {
        fun getPositions() {
            val firstLine = label.layout.getLineForOffset(start)
            val lastLine = label.layout.getLineForOffset(end)

            // Ranges on more than one line yield one rectangle per line: the first begins at
            // start's x offset, the last ends at end's x offset, and lines between span their full
            // left-to-right extent.
            if (firstLine <= lastLine) {
                for (i in firstLine..lastLine) {
                    val left = when (i) {
                        firstLine -> label.layout.getPrimaryHorizontal(start)
                        else -> label.layout.getLineLeft(i)
                    }

                    val right = when (i) {
                        lastLine -> label.layout.getSecondaryHorizontal(end)
                        else -> label.layout.getLineRight(i)
                    }

                    val top = label.layout.getLineTop(i).toFloat()
                    val bottom = label.layout.getLineBottom(i).toFloat()

                    rangeTapHandlers.add(
                        TextTouchRect(
                            rect = RectF(left,
                                top,
                                right,
                                bottom),
                            callback = callback
                        )
                    )
                }
            }

            // Each call reassigns the single tapHandler, but it walks every stored rectangle, so
            // earlier ranges stay active; only the first match fires.
            tapHandler = { touch ->
                val loc = IntArray(2)
                getLocationOnScreen(loc)

                // Converts the screen touch into coordinates relative to the label inside this view.
                val x = touch.touch.x - loc[0] - label.left
                val y = touch.touch.y - loc[1] - label.top

                for (handler in this.rangeTapHandlers) {
                    if (handler.rect.contains(x, y)) {
                        handler.callback()

                        break
                    }
                }
            }
        }

        // run now if the label is already laid out, otherwise once after its next layout
        if (this.label.let { label ->
            label.isLaidOut && !label.isLayoutRequested
        }) {
            // Without a text Layout, a zero-area rectangle is stored; RectF.contains never matches
            // an empty rectangle, and tapHandler is not set on this path.
            if (label.layout == null) {
                rangeTapHandlers.add(TextTouchRect(rect = RectF(
                    0f,
                    0f,
                    0f,
                    0f
                ), callback = callback))
            } else {
                getPositions()
            }
        } else {
            label.addOnLayoutChangeListener(object :
                View.OnLayoutChangeListener {
                override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int,
                                            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    // The listener removes itself first, so the positions are computed only once,
                    // after the next layout.
                    view.removeOnLayoutChangeListener(this)

                    if (label.layout == null) {
                        rangeTapHandlers.add(TextTouchRect(rect = RectF(
                            0f,
                            0f,
                            0f,
                            0f
                        ), callback = callback))
                    } else {
                        getPositions()
                    }
                }
            })
        }
    }
}
