package com.example.federico.stickercreator30.custom_views

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View

import com.example.federico.stickercreator30.component_animations.FabHideAnimation

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Shows the sticker being cleaned over a background colour that is not part of [bitmap]. In erase
 * mode a stroke clears the pixels under it, in undo mode it puts the original pixels back. Strokes
 * are paintWidth wide and follow the touch moved by the vertical offset. With neither mode on,
 * touches go on to the activity.
 */
class ErasingView(context: Context, private val originalBitmap: Bitmap) : View(context) {

    var mode = false
    var modeUndo = false
    var paintWidth = 15f

    /**
     * The edited image, without the background.
     */
    val bitmap: Bitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true)

    private var offsetY = 0
    private val backgroundPaint = Paint()
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private var previousX = 0f
    private var previousY = 0f

    private var hidingFabs = true
    private var fabHideAnimation: FabHideAnimation? = null

    init {
        backgroundPaint.color = Color.GRAY
    }

    fun setOffsetY(offsetY: Int) {
        this.offsetY = offsetY
    }

    fun setBackgroundPaintColor(color: Int) {
        backgroundPaint.color = color
        invalidate()
    }

    fun setFabMenuAnimator(fabHideAnimation: FabHideAnimation) {
        this.fabHideAnimation = fabHideAnimation
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawPaint(backgroundPaint)
        canvas.drawBitmap(bitmap, 0f, 0f, bitmapPaint)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {

        // Without a brush the activity pinches, pans, double taps and long presses.
        if (event == null || (!mode && !modeUndo)) return false

        val duration = event.eventTime - event.downTime

        // Fabs hide only once per stroke, after a move more than 350 ms after the down event.
        if (event.action == MotionEvent.ACTION_MOVE && duration > 350 && hidingFabs) {
            fabHideAnimation?.hideFabs()
            hidingFabs = false
        }
        if (event.action == MotionEvent.ACTION_UP) {
            fabHideAnimation?.showFabs()
            hidingFabs = true
        }

        val x = event.x
        val y = event.y + offsetY
        when (event.action) {
            MotionEvent.ACTION_DOWN -> paintStroke(x, y, x, y)
            MotionEvent.ACTION_MOVE -> paintStroke(previousX, previousY, x, y)
        }
        previousX = x
        previousY = y
        invalidate()
        return true
    }

    /**
     * Every pixel within paintWidth / 2 of the segment is cleared (erase mode) or takes its
     * original value again (undo mode).
     */
    private fun paintStroke(x0: Float, y0: Float, x1: Float, y1: Float) {
        val radius = paintWidth / 2
        val left = max(0, floor(min(x0, x1) - radius).toInt())
        val top = max(0, floor(min(y0, y1) - radius).toInt())
        val right = min(bitmap.width, ceil(max(x0, x1) + radius).toInt())
        val bottom = min(bitmap.height, ceil(max(y0, y1) + radius).toInt())
        if (left >= right || top >= bottom) return

        val w = right - left
        val h = bottom - top
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, left, top, w, h)
        val original = IntArray(w * h)
        originalBitmap.getPixels(original, 0, w, left, top, w, h)

        val dx = x1 - x0
        val dy = y1 - y0
        val lengthSquared = dx * dx + dy * dy
        for (j in 0 until h) for (i in 0 until w) {
            val px = left + i + 0.5f
            val py = top + j + 0.5f
            // nearest point of the segment to the pixel centre
            val t = if (lengthSquared == 0f) 0f else ((px - x0) * dx + (py - y0) * dy) / lengthSquared
            val nearest = max(0f, min(1f, t))
            if (hypot(px - (x0 + nearest * dx), py - (y0 + nearest * dy)) <= radius)
                pixels[j * w + i] = if (mode) Color.TRANSPARENT else original[j * w + i]
        }
        bitmap.setPixels(pixels, 0, w, left, top, w, h)
    }
}
