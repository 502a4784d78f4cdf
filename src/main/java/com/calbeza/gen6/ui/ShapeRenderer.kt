/*
 * Draws filled, stroked and gradient shapes on whichever Canvas was last attached. Each public
 * drawing method borrows a Paint from PaintPool, and a Path from PathPool where needed, configures
 * it, issues its Canvas calls and returns it before exiting. borderWidth, cornerRadius and corner
 * arguments, line widths, and line and polygon points pass through ValidatedLayout.toPixels, while
 * rect bounds are used as given. The companion's scratch arrays are shared by all instances and
 * are written during calls.
 */
package com.calbeza.gen6.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient

class ShapeRenderer {

    /**
     * While null, each draw's safe call skips the Canvas operation, but pooled paints and paths
     * are still obtained and returned.
     */
    private var canvas: Canvas? = null

    fun detachCanvas() {
        this.canvas = null
    }

    fun attachCanvas(context: Canvas){
        this.canvas = context
    }

    /**
     * The clip stays on the Canvas after this returns and narrows every later draw, since nothing
     * here saves or restores Canvas state.
     */
    fun clipToRect(rect: ScaledRectF) {
        canvas?.clipRect(rect.rect)
    }

    companion object {

        /**
         * Eight floats shared by all instances, an x/y pair per corner in Path.addRoundRect order:
         * top-left, top-right, bottom-right, bottom-left.
         */
        private val cornerRadii = FloatArray(8)

        private val gradientPositions = floatArrayOf(0f, 1f)
        /**
         * Shared color pair; each gradient method writes both slots before building its shader, so
         * no slot carries over.
         */
        private val gradientColors = IntArray(2)

        /**
         * Zeroing after use means a later fillCornerRoundRect given fewer than four corners leaves
         * the unlisted corners square.
         */
        private fun resetCornerRadii() {
            cornerRadii[0] = 0f
            cornerRadii[1] = 0f

            cornerRadii[2] = 0f
            cornerRadii[3] = 0f

            cornerRadii[4] = 0f
            cornerRadii[5] = 0f

            cornerRadii[6] = 0f
            cornerRadii[7] = 0f
        }
    }


    /**
     * Angles follow Canvas.drawArc, in degrees clockwise from three o'clock, so start 0 with sweep
     * 90 covers the lower-right quarter.
     */
    fun drawPieSlice(rect: ScaledRectF, fill: ArgbColor, start: Float, sweep: Float, outerBorder: Boolean=true) {
        val oval = RectF(rect.rect)
        var paint: Paint = PaintPool.obtain()
        // With outerBorder, the oval and then the wedge outline are stroked in the fill color with
        // width 5 and the inside stays unpainted; without it only a filled wedge is drawn.
        when (outerBorder) {
            true -> {
                paint = paint.strokePaint(fill, 5f)
                canvas?.drawOval(oval, paint)
            }
            false -> {
                paint = paint.fillPaint(fill)
            }
        }
        // useCenter is true, so the arc is joined to the oval center and forms a pie wedge rather
        // than a bare arc.
        canvas?.drawArc(oval, start, sweep, true, paint)

        PaintPool.recycle(paint)

    }

    fun fillOval(rect: ScaledRectF, color: ArgbColor) {
        val paint = PaintPool.obtain().fillPaint(color)
        val oval = RectF(rect.rect)
        canvas?.drawOval(oval, paint)
        PaintPool.recycle(paint)
    }

    /**
     * Outlines the whole oval in fillCircle, then strokes a gradient arc over it with the same
     * paint.
     */
    fun drawSweepGradientRing(rect: ScaledRectF, startColor: ArgbColor, endColor: ArgbColor, fillCircle: ArgbColor) {
        val paint = PaintPool.obtain()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 5f
        paint.color = fillCircle.argb
        paint.isAntiAlias = true

        val oval = RectF(rect.rect)

        // Draw outer ring
        canvas?.drawOval(oval, paint)

        gradientColors[0] = startColor.argb
        gradientColors[1] = endColor.argb

        // Positions 0 and 1 spread the blend over the full 360 degrees, so the 50-degree arc shows
        // only startColor up to about 14 percent (50/360) of the way toward endColor.
        val sweep = SweepGradient(oval.centerX(), oval.centerY(), gradientColors, gradientPositions)
        paint.shader = sweep

        // Draw sweep gradient arc
        canvas?.drawArc(oval, 0f, 50f, false, paint)

        PaintPool.recycle(paint)
        resetCornerRadii()
    }

    /**
     * rect.rect is both source region and destination, so the bitmap's pixels at those coordinates
     * land unscaled in the same place.
     */
    fun drawBitmapWithTint(image: Bitmap, rect: ScaledRectF, fillColor: ArgbColor) {
        val paint = PaintPool.obtain().fillPaint(fillColor)
        canvas?.drawBitmap(image, rect.rect, rect.rect, paint)
        PaintPool.recycle(paint)
    }

    fun fillRect(rect: ScaledRectF, fillColor: ArgbColor) {
        val paint = PaintPool.obtain()
        canvas?.drawRect(
            rect.rect.left.toFloat(),
            rect.rect.top.toFloat(),
            rect.rect.right.toFloat(),
            rect.rect.bottom.toFloat(),
            paint.fillPaint(fillColor)
        )
        PaintPool.recycle(paint)
    }

    fun drawBorderedCircle(rect: ScaledRectF, fillColor: ArgbColor, borderColor: ArgbColor, borderWidth: Float) {
        // Integer division on Rect's Int bounds: a 101-wide rect gives radius 50, and height plays
        // no part in the radius, only in the center.
        val radius = (rect.rect.right - rect.rect.left) / 2
        val centerX = rect.rect.left + radius
        val centerY = rect.rect.top + (rect.rect.bottom - rect.rect.top) / 2

        val paint: Paint = PaintPool.obtain().fillPaint(fillColor)
        canvas?.drawCircle(centerX.toFloat(), centerY.toFloat(), radius.toFloat(), paint)

        val bWidth = ValidatedLayout.toPixels(borderWidth)
        // With radius 50 and bWidth 4, the border circle below has radius 48.4, so its stroke
        // spans 46.4 to 50.4.
        paint.strokePaint(borderColor, bWidth)

        // Inset the border so the stroke stays inside the filled circle
        canvas?.drawCircle(centerX.toFloat(), centerY.toFloat(), (radius.toFloat() - bWidth / 2 + 0.4).toFloat(), paint)

        PaintPool.recycle(paint)
    }

    fun drawRoundRectWithBorder(
        rect: ScaledRectF,
        fillColor: ArgbColor,
        borderColor: ArgbColor,
        borderWidth: Float,
        cornerRadius: Float
    ) {
        val paint: Paint = PaintPool.obtain()

        val cRadius = ValidatedLayout.toPixels(cornerRadius)
        val bWidth = ValidatedLayout.toPixels(borderWidth)

        // The stroke is centered bWidth/2 inside each edge, so with bWidth 4 and left 0 it paints
        // 0 to 4.
        canvas?.drawRoundRect(
            rect.rect.left + bWidth/2,     // left
            rect.rect.top + bWidth/2,     // top
            rect.rect.right - bWidth/2,    // right
            rect.rect.bottom - bWidth/2,   // bottom
            cRadius,                  // corner radius x
            cRadius,                  // corner radius y
            paint.strokePaint(borderColor, bWidth)  // paint to use
        )

        // A fully transparent fill is skipped, leaving only the border, and the paint is still
        // returned to the pool.
        if (fillColor.alpha == 0) {
            PaintPool.recycle(paint)
            return
        }

        // Inset by the full border width, the fill starts where the stroke's inner edge lies on
        // the straight sides.
        canvas?.drawRoundRect(
            rect.rect.left + bWidth,              // left
            rect.rect.top + bWidth,               // top
            rect.rect.right - bWidth,             // right
            rect.rect.bottom - bWidth,            // bottom
            cRadius,                         // corner radius x
            cRadius,                         // corner radius y
            paint.fillPaint(fillColor)  // paint to use
        )

        PaintPool.recycle(paint)
    }

    fun fillRoundRect(
        rect: ScaledRectF,
        fillColor: ArgbColor,
        cornerRadius: Float
    ) {

        val paint: Paint = PaintPool.obtain()
        val cRadius = ValidatedLayout.toPixels(cornerRadius)
        canvas?.drawRoundRect(
            rect.rect.left.toFloat(),     // left
            rect.rect.top.toFloat(),     // top
            rect.rect.right.toFloat(),    // right
            rect.rect.bottom.toFloat(),   // bottom
            cRadius,                  // corner radius x
            cRadius,                  // corner radius y
            paint.fillPaint(fillColor)  // paint to use
        )

        PaintPool.recycle(paint)
    }

    fun fillPath(path: ScaledPath, color: ArgbColor, antiAlias: Boolean=false) {
        val paint = PaintPool.obtain().fillPaint(color)
        paint.isAntiAlias = antiAlias
        canvas?.drawPath(path, paint)
        PaintPool.recycle(paint)
    }

    /**
     * Each entry of corners is one radius used for both x and y of that corner, so every corner is
     * circular.
     */
    fun fillCornerRoundRect(rect: ScaledRectF, fillColor: ArgbColor, corners: FloatArray) {

        val paint: Paint = PaintPool.obtain().fillPaint(fillColor)

        val path = PathPool.obtain()

        // More than four entries would index past the eight-slot cornerRadii and throw
        // ArrayIndexOutOfBoundsException.
        for (cornerIndex in  corners.indices) {
            val cornerRadius = ValidatedLayout.toPixels(corners[cornerIndex])
            ShapeRenderer.cornerRadii[cornerIndex * 2] = cornerRadius
            ShapeRenderer.cornerRadii[(cornerIndex * 2) + 1] = cornerRadius
        }

        path.addRoundRect(
            rect.rect.left.toFloat(),     // left
            rect.rect.top.toFloat(),     // top
            rect.rect.right.toFloat(),    // right
            rect.rect.bottom.toFloat(),   // bottom
            ShapeRenderer.cornerRadii,
            Path.Direction.CW
        )

        canvas?.drawPath(path, paint)

        PathPool.recycle(path)
        PaintPool.recycle(paint)

        resetCornerRadii()
    }

    /**
     * Only the top and bottom border bands end up visible.
     */
    fun drawHorizontalBorders(rect: ScaledRectF, fillColor: ArgbColor, borderColor: ArgbColor, borderWidth: Float) {
        val bWidth = ValidatedLayout.toPixels(borderWidth)

        // With a transparent fill, two bWidth-high bands are drawn from the canvas origin using
        // only the rect's width and height, so its left and top offsets are not applied.
        if (fillColor.alpha == 0) {
            val paint: Paint = PaintPool.obtain().fillPaint(borderColor)

            canvas?.drawRect(
                0f,
                0f,
                rect.rect.width().toFloat(), bWidth,
                paint
            )

            canvas?.drawRect(
                0f,
                rect.rect.height().toFloat() - bWidth,
                rect.rect.width().toFloat(),
                rect.rect.height().toFloat(),
                paint
            )

            PaintPool.recycle(paint)
            return
        }

        val paint: Paint = PaintPool.obtain()

        // A four-sided stroke goes down first; the fill is then inset only vertically, painting
        // over the left and right stroke segments.
        strokeInsetRect(rect.rect, bWidth, borderColor, paint)
        fillInsetRect(rect.rect, 0f, bWidth, fillColor, paint)

        PaintPool.recycle(paint)
    }

    /**
     * Mirror of drawHorizontalBorders: only the left and right bands stay visible.
     */
    fun drawVerticalBorders(rect: ScaledRectF, fillColor: ArgbColor, borderColor: ArgbColor, borderWidth: Float) {
        val bWidth = ValidatedLayout.toPixels(borderWidth)

        // As in drawHorizontalBorders, the bands are placed from the canvas origin, not from the
        // rect's left and top.
        if (fillColor.alpha == 0) {
            val paint: Paint = PaintPool.obtain().fillPaint(borderColor)

            canvas?.drawRect(
                0f,
                0f,
                bWidth,
                rect.rect.height().toFloat(),
                paint
            )

            canvas?.drawRect(
                rect.rect.width().toFloat() - bWidth,
                0f,
                rect.rect.width().toFloat(),
                rect.rect.height().toFloat(),
                paint
            )

            PaintPool.recycle(paint)
            return
        }

        val paint: Paint = PaintPool.obtain()

        // The fill is then inset horizontally only, covering the top and bottom stroke segments.
        strokeInsetRect(rect.rect, bWidth, borderColor, paint)

        // Draw background
        fillInsetRect(rect.rect, bWidth, 0f, fillColor, paint)

        PaintPool.recycle(paint)
    }


    /**
     * Corners are square, since both steps use drawRect; the stroke stays inside the rect and the
     * fill is inset by bWidth on every side.
     */
    fun drawBorderedRoundRect(rect: ScaledRectF, fillColor: ArgbColor, borderColor: ArgbColor, borderWidth: Float) {
        val paint: Paint = PaintPool.obtain()
        val bWidth = ValidatedLayout.toPixels(borderWidth)

        strokeInsetRect(rect.rect, bWidth, borderColor, paint)

        if (fillColor.alpha == 0) {
            PaintPool.recycle(paint)
            return
        }

        fillInsetRect(rect.rect, bWidth, bWidth, fillColor, paint)

        PaintPool.recycle(paint)
    }

    /**
     * Both the width and the endpoints are converted, unlike the rect-based methods, whose bounds
     * are used as given.
     */
    fun drawLine(color: ArgbColor, width: Float, from: Point2, to: Point2) {
        val paint: Paint = PaintPool.obtain().strokePaint(color, ValidatedLayout.toPixels(width))
        paint.isAntiAlias = true
        canvas?.drawLine(
            ValidatedLayout.toPixels(from.x),
            ValidatedLayout.toPixels(from.y),
            ValidatedLayout.toPixels(to.x),
            ValidatedLayout.toPixels(to.y),
            paint
        )
        PaintPool.recycle(paint)
    }

    /**
     * The stroke runs only when strokeColor and strokeWidth are both non-null, and strokeWidth is
     * used without ValidatedLayout.toPixels.
     */
    fun drawPolygon(points: Array<Point2>, fillColor: ArgbColor?=null, strokeColor: ArgbColor?=null, strokeWidth: Float?=null) {

        // The paint starts as a fill in transparent; drawPaint spreads it over the whole clip, and
        // without fillColor the polygon fill uses it too.
        val paint: Paint = PaintPool.obtain().fillPaint(transparent)

        canvas?.drawPaint(paint)

        val polygonPath = PathPool.obtain()

        for (pointIndex in points.indices) {
            val point = points[pointIndex]
            val pointX = ValidatedLayout.toPixels(point.x.toFloat())
            val pointY = ValidatedLayout.toPixels(point.y.toFloat())

            // The first point opens the path and each later point adds a line; close then joins
            // the last point to the first, so three points give a triangle.
            when (pointIndex) {
                0 -> polygonPath.moveToUnscaled(pointX,pointY)
                else -> polygonPath.lineToUnscaled(pointX,pointY)
            }
        }

        polygonPath.close()

        //FILL
        fillColor?.apply { paint.fillPaint(fillColor) }
        canvas?.drawPath(polygonPath, paint)

        //BORDER
        strokeColor?.apply {
            strokeWidth?.apply {
                paint.strokePaint(strokeColor, strokeWidth)
                canvas?.drawPath(polygonPath, paint)
            }
        }

        PaintPool.recycle(paint)
        PathPool.recycle(polygonPath)

    }

    /**
     * When stops is null, LinearGradient spaces the two colors evenly from start to end.
     */
    fun drawVerticalGradientRoundRect(rect: ScaledRectF, from: ArgbColor, to: ArgbColor, stops: FloatArray?=null, cornerRadius: Float) {
        gradientColors[0] = from.argb
        gradientColors[1] = to.argb

        var paint: Paint = PaintPool.obtain()

        // The gradient spans canvas y 0 to the rect's bottom, not its top, so with top 100 and
        // bottom 200 the rect shows only the half from the midpoint color to the to color.
        paint.shader = LinearGradient(0f, 0f, 0f, rect.rect.bottom.toFloat(), gradientColors, stops, Shader.TileMode.CLAMP)

        val cornerRadius = ValidatedLayout.toPixels(cornerRadius)

        canvas?.drawRoundRect(
            rect.rect.left.toFloat(),      // left
            rect.rect.top.toFloat(),       // top
            rect.rect.right.toFloat(),     // right
            rect.rect.bottom.toFloat(),    // bottom
            cornerRadius,             // corner radius x
            cornerRadius,             // corner radius y
            paint             // paint to use
        )
        PaintPool.recycle(paint)
    }

    fun drawHorizontalGradientRoundRect(rect: ScaledRectF, from: ArgbColor, to: ArgbColor, stops: FloatArray?=null, cornerRadius: Float) {
        gradientColors[0] = from.argb
        gradientColors[1] = to.argb

        var paint: Paint = PaintPool.obtain()

        // Likewise x runs from 0 to the rect's right, so left 50 and right 100 show only the
        // second half.
        paint.shader = LinearGradient(0f, 0f, rect.rect.right.toFloat(), 0f, gradientColors, stops, Shader.TileMode.CLAMP)

        val cornerRadius = ValidatedLayout.toPixels(cornerRadius)

        canvas?.drawRoundRect(
            rect.rect.left.toFloat(),      // left
            rect.rect.top.toFloat(),       // top
            rect.rect.right.toFloat(),     // right
            rect.rect.bottom.toFloat(),    // bottom
            cornerRadius,             // corner radius x
            cornerRadius,             // corner radius y
            paint             // paint to use
        )
        PaintPool.recycle(paint)
    }

    fun drawGradientPathRoundRect(rect: ScaledRectF, from: ArgbColor, to: ArgbColor, stops: FloatArray?=null, corners: FloatArray) {
        gradientColors[0] = from.argb
        gradientColors[1] = to.argb

        var paint: Paint = PaintPool.obtain()

        paint.shader = LinearGradient(0f, 0f, 0f, rect.rect.bottom.toFloat(), gradientColors, stops, Shader.TileMode.CLAMP)

        // A local array leaves the shared cornerRadii untouched; more than four corners still
        // overflow it.
        var borderCornerRadii = FloatArray(8)

        for (cornerIndex in  corners.indices) {
            val cornerRadius = ValidatedLayout.toPixels(corners[cornerIndex])
            borderCornerRadii[cornerIndex * 2] = cornerRadius
            borderCornerRadii[(cornerIndex * 2) + 1] = cornerRadius
        }

        val path = PathPool.obtain()

        path.addRoundRect(
            rect.rect.left.toFloat(),     // left
            rect.rect.top.toFloat(),     // top
            rect.rect.right.toFloat(),    // right
            rect.rect.bottom.toFloat(),   // bottom
            borderCornerRadii,
            Path.Direction.CW
        )

        canvas?.drawPath(path, paint)

        PathPool.recycle(path)
        PaintPool.recycle(paint)

        resetCornerRadii()
    }

    // Fills the rect shrunk by insetX on the left/right and insetY on the top/bottom
    private fun fillInsetRect(rect: Rect, insetX: Float = 0f, insetY: Float = 0f, color: ArgbColor, paint: Paint) {
        canvas?.drawRect(
            rect.left + insetX,
            rect.top + insetY,
            rect.right - insetX,
            rect.bottom - insetY,
            paint.fillPaint(color)
        )
    }

    // Strokes the rect so that a border of the given width stays inside its bounds
    private fun strokeInsetRect(rect: Rect, width: Float, color: ArgbColor, paint: Paint) {
        // Insetting by half the width keeps the centered stroke inside the rect: with width 4 and
        // left 0, the line sits at 2.
        canvas?.drawRect(
            rect.left + width/2,
            rect.top + width/2,
            rect.right - width/2,
            rect.bottom - width/2,
            paint.strokePaint(color, width)
        )
    }


}
