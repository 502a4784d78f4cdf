/*
 * Holds an optional Bitmap set from an asset path, encoded bytes or directly, sizes the view from
 * its pixel dimensions and paints it into its bounds. All members share one private bitmap field.
 * The pool flag is passed along when recycle or detaching hands the bitmap to BitmapPool, and
 * preserve skips that hand-back on detach.
 */
package com.calbeza.gen6.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

open class BitmapView: ValidatedLayout {


    var pool = false
    var preserve = false

    constructor(context: Context): super(context)
    private var bitmap: Bitmap? = null

    /**
     * Converted through fromPixels; 0 while no bitmap is set.
     */
    val naturalWidth: Float get() =  bitmap?.let { ValidatedLayout.fromPixels(it.width.toFloat()) } ?: 0f
    val naturalHeight get() =  bitmap?.let { ValidatedLayout.fromPixels(it.height.toFloat()) } ?: 0f

    /**
     * Raw pixel counts, 0 while no bitmap is set.
     */
    val naturalWidthNoPd: Float get() = bitmap?.width?.toFloat() ?: 0f
    val naturalHeightNoPd get() = bitmap?.height?.toFloat() ?: 0f

    /**
     * Size is pixels over density, e.g. 300x150 px at density 2 gives width 150 and height 75; an
     * IOException zeroes the size, and the path is stored either way.
     */
    open var name: String = ""
        set(value) {
            try {
                val inputStream: InputStream = resources.assets.open(value)
                val decoded = inputStream.use { BitmapFactory.decodeStream(it) }
                    ?: throw IOException("Asset is not a decodable image: $value")
                bitmap = decoded

                height = decoded.height.toFloat() / density
                width = decoded.width.toFloat() / density

                invalidateGraphics()
            }
            catch(io: IOException) {
                height = 0f
                width = 0f
                invalidateGraphics()
            }

            field = value
        }


    /**
     * Arguments are height then width; the view size is applied even when there is no bitmap.
     */
    fun resizeBitmap(height: Float,width: Float) {

        bitmap = bitmap?.let {
            Bitmap.createScaledBitmap(it,ValidatedLayout.toPixels(width).toInt(),ValidatedLayout.toPixels(height).toInt(),true)
        }

        this.height = height
        this.width = width

    }


    /**
     * Releases to the pool, then drops the reference so later paints draw nothing.
     */
    fun recycle() {
        bitmap?.let {
            ValidatedLayout.BitmapPool.release(it,pool)
        }
        bitmap = null
    }

    /**
     * Assigning here neither resizes nor invalidates; create sizes the view itself.
     */
    var image: Bitmap?
        get() = bitmap
        set(value) {
            bitmap = value
        }

    /**
     * PNG-encoded bitmap, or an empty array when none is set.
     */
    val data: ByteArray get() {
        val bitmap = bitmap
        val outputStream = ByteArrayOutputStream()

        if (bitmap != null) {
            bitmap.compress(Bitmap.CompressFormat.PNG,100,outputStream)
        }

        return outputStream.toByteArray()
    }


    /**
     * Null or undecodable bytes leave no bitmap and the size untouched.
     */
    fun setData(value: ByteArray?) {
        bitmap = value?.let {
            return@let BitmapFactory.decodeByteArray(it,0,it.size)
        }

        bitmap?.let {
            height = it.height.toFloat()
            width = it.width.toFloat()
        }

        invalidateGraphics()
    }

    final override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
        bitmap?.let {
            graphics.drawBitmapWithTint(it,rect,defaultInstance)
        }
    }

    final override fun onDetachedFromWindow() {
        // Hands the bitmap back to the pool unless it should be kept
        if (!preserve) {
            bitmap?.let {
                ValidatedLayout.BitmapPool.release(it,pool)
            }
        }

        super.onDetachedFromWindow()
    }

    companion object {
        fun create(image: Bitmap,context: Context): BitmapView {
            return BitmapView(context).apply {
                this.image = image

                height = image.height.toFloat() / density
                width = image.width.toFloat() / density
            }
        }
    }
}
