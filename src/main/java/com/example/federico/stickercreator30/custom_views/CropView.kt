/*
 * Lets the user mark part of a picture as a freehand outline, a circle or a rectangle, then cuts
 * that region out, masks it to the shape and passes it to another activity. onSizeChanged builds
 * two copies of the source. One is a screen-sized bitmap that is drawn and touched. The other is a
 * working bitmap of up to 1250 px per side, and ratioWidth/ratioHeight map view coordinates onto
 * it. onTouchEvent edits the shared selection state for the current mode, and onDraw redraws it
 * with a dimmed surround. cropSelectionNew, proceedAreaTooSmall or proceedFullArea then save a
 * bitmap to temp storage and send it via an Intent. onSizeChanged must run before touches or
 * crops, because it sets loadedImage and rectCrop.
 */
package com.example.federico.stickercreator30.custom_views

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

import androidx.core.view.GestureDetectorCompat

import com.example.federico.stickercreator30.R
import com.example.federico.stickercreator30.utility.BitmapCropper
import com.example.federico.stickercreator30.utility.BitmapStretcherToDims
import com.example.federico.stickercreator30.utility.ScreenDimentionsReader
import com.example.federico.stickercreator30.utility.StorageUtils

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Takes the source bitmap, which onSizeChanged replaces with a copy stretched to the view, and the
 * calling intent, whose sticker-pack extras are forwarded to the next activity.
 */
class CropView(c: Context, var mBitmap: Bitmap, private val intent: Intent) :
    View(c), GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

    /**
     * Working bitmap that crops are cut from. When the view's larger side is under maxBitmapDims,
     * it is the source capped at that size per side; otherwise it is the source scaled to the
     * view.
     */
    private lateinit var loadedImage: Bitmap
    /**
     * Rectangle selection in view coordinates, moved or resized by touches in mode 2.
     */
    private lateinit var rectCrop: RectF
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val maxBitmapDims = 1250

    /**
     * Factors from view pixels to loadedImage pixels. For example, a 2000x1000 source in a
     * 1080x540 view gives loadedImage 1250x625, so both ratios are about 1.157.
     */
    private var ratioWidth = 1f
    private var ratioHeight = 1f

    /**
     * True while a drag that began inside the circle or rectangle is in progress, so ACTION_MOVE
     * translates the shape instead of resizing it.
     */
    private var moving = false
    /**
     * Freehand outline in loadedImage coordinates, rebuilt on every onDraw in mode 0;
     * cropSelectionNew reads its bounds, so it stays null until mode 0 has drawn once.
     */
    private var selectedPath: Path? = null
    /**
     * Start of the freehand stroke in view coordinates; boolFirstPoint records whether it has been
     * set.
     */
    private var mFirstPoint: Point? = null
    private var mLastPoint: Point? = null
    private var boolFirstPoint = false
    /**
     * Last touch position during a drag, used to turn each ACTION_MOVE into a delta.
     */
    private var previewX: Float = 0f
    private var previewY: Float = 0f
    /**
     * Circle selection in view coordinates.
     */
    private var circleX: Float = 0f
    private var circleY: Float = 0f
    private var circleRadius: Float = 0f

    /** Selection shape: 0 freehand polygon, 1 circle, 2 rectangle.  */
    var currentMode = 0
        set(value) {
            // Switching shape turns dimming on so that the new shape's selection shows at once.
            field = value
            drawOpaqueArea = true
            invalidate()
        }

    /**
     * When true, onDraw darkens everything outside the selection. In freehand mode it also marks
     * the outline as finished, so the next ACTION_DOWN starts a new one.
     */
    private var drawOpaqueArea: Boolean = false
    companion object {
        /** Remembering our points to draw polygon.  */
        lateinit var points: MutableList<Point>
        /**
         * The same points scaled into loadedImage coordinates and kept index-aligned with points.
         * Both lists live in the companion, so each new CropView replaces them in init.
         */
        lateinit var fullImagePoints: MutableList<Point>
    }

    /**
     * Set by cropSelectionNew and read again by proceedAreaTooSmall and proceedFullArea, which use
     * the value from the last cropSelectionNew call.
     */
    private var nextActivity: Class<*>? = null
    var mContext: Context = c
    /**
     * True while the freehand stroke accepts new points; false once the outline is closed.
     */
    var flgPathDraw = true

    /**
     * Routes touches to this view's listener methods; it is fed only in modes 1 and 2, where a
     * double tap restores the default shape.
     */
    private val gDetector = GestureDetectorCompat(c, this)

    /**
     * Crop kept when cropSelectionNew returns -2, so that proceedAreaTooSmall can still send it
     * on.
     */
    private var proceedAnywayBitmap: Bitmap? = null

    init {
        paint.style = Paint.Style.STROKE
        // Dashes are 10 px on and 20 px off.
        paint.pathEffect = DashPathEffect(floatArrayOf(10f, 20f), 0f)
        paint.strokeWidth = 10f
        paint.color = resources.getColor(R.color.colorAccent, null)
        paint.isDither = true
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeCap = Paint.Cap.ROUND
        points = arrayListOf()
        fullImagePoints = arrayListOf()
        boolFirstPoint = false
        // Without this registration onDoubleTapEvent would never be called.
        gDetector.setOnDoubleTapListener(this)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // A view whose larger side is under 1250 px gets a working copy of up to 1250 px per side,
        // keeping more detail than the screen shows; larger views use the view size.
        if (max(w, h) < maxBitmapDims) {
            loadedImage = if (mBitmap.width <= maxBitmapDims && mBitmap.height <= maxBitmapDims) {
                Bitmap.createBitmap(mBitmap)
            } else {
                if (mBitmap.width > mBitmap.height) {
                    // Landscape: width becomes 1250 and height shrinks in proportion with integer
                    // math, so 3000x2000 becomes 1250x833.
                    Bitmap.createScaledBitmap(
                        mBitmap,
                        maxBitmapDims,
                        mBitmap.height * maxBitmapDims / mBitmap.width,
                        true
                    )
                } else if (mBitmap.height > mBitmap.width) {
                    Bitmap.createScaledBitmap(
                        mBitmap,
                        mBitmap.width * maxBitmapDims / mBitmap.height,
                        maxBitmapDims,
                        true
                    )
                } else {
                    // A square source becomes 1250x1250.
                    Bitmap.createScaledBitmap(mBitmap, maxBitmapDims, maxBitmapDims, true)
                }
            }
        } else {
            loadedImage = Bitmap.createScaledBitmap(mBitmap, w, h, true)
        }

        // The displayed bitmap is stretched to exactly the view size, ignoring aspect, and made a
        // mutable ARGB_8888 copy.
        mBitmap = Bitmap.createScaledBitmap(mBitmap, w, h, true)
        mBitmap.setHasAlpha(true)
        mBitmap = Bitmap.createBitmap(mBitmap).copy(Bitmap.Config.ARGB_8888, true)

        // Both ratios must be computed after both bitmaps exist; each touch and crop scales view
        // coordinates by them.
        ratioWidth = loadedImage.width.toFloat() / mBitmap.width.toFloat()
        ratioHeight = loadedImage.height.toFloat() / mBitmap.height.toFloat()



        // The default rectangle covers the middle three quarters of the view, for example (135,
        // 240, 945, 1680) for a 1080x1920 view.
        rectCrop = RectF(
            (mBitmap.width / 8).toFloat(),
            (mBitmap.height / 8).toFloat(),
            (mBitmap.width * 7 / 8).toFloat(),
            (mBitmap.height * 7 / 8).toFloat()
        )

        // The default circle is centred, with a radius of a quarter of the shorter side.
        circleX = (mBitmap.width / 2).toFloat()
        circleY = (mBitmap.height / 2).toFloat()
        circleRadius = (min(mBitmap.width, mBitmap.height) / 4).toFloat()
    }


    override fun onDraw(canvas: Canvas) {
        canvas.drawBitmap(mBitmap, 0f, 0f, null)
        val mPath = Path()

        when (currentMode) {
            0 -> {
                // Freehand mode builds two parallel paths: mPath in view coordinates for display,
                // and selectedPath in loadedImage coordinates for cropping.
                selectedPath = Path()
                var flgFirstPoint = true
                var i = 0
                // After moveTo at index 0 the loop visits indices 2, 4 and so on. At each one,
                // point i is the control point and point i+1 the end of a quadratic curve.
                while (i < points.size) {
                    val p = points[i]
                    if (flgFirstPoint) {
                        mPath.moveTo(p.x.toFloat(), p.y.toFloat())
                        selectedPath!!.moveTo(
                            fullImagePoints[i].x.toFloat(),
                            fullImagePoints[i].y.toFloat()
                        )
                        flgFirstPoint = false
                    } else {
                        if (i < points.size - 1) {
                            val next = points[i + 1]
                            mPath.quadTo(
                                p.x.toFloat(),
                                p.y.toFloat(),
                                next.x.toFloat(),
                                next.y.toFloat()
                            )

                            selectedPath!!.quadTo(
                                fullImagePoints[i].x.toFloat(),
                                fullImagePoints[i].y.toFloat(),
                                fullImagePoints[i + 1].x.toFloat(),
                                fullImagePoints[i + 1].y.toFloat()
                            )
                        } else {
                            // When i is the final index, the path ends with a straight line to it,
                            // and that point is recorded as mLastPoint.
                            mLastPoint = points[i]
                            mPath.lineTo(p.x.toFloat(), p.y.toFloat())
                            selectedPath!!.lineTo(
                                fullImagePoints[i].x.toFloat(),
                                fullImagePoints[i].y.toFloat()
                            )
                        }
                    }
                    i += 2
                }
            }

            1 -> {
                mPath.addCircle(circleX, circleY, circleRadius, Path.Direction.CW)
            }
            else -> {
                mPath.addRect(rectCrop, Path.Direction.CW)
            }
        }

        // The outline is drawn first, and the dim layer from drawOpaque goes on top of it.
        canvas.drawPath(mPath, paint)

        if (drawOpaqueArea) {
            drawOpaque(canvas, mPath)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {


        when (currentMode) {
            0 -> {



                Log.d("tap", "here: " + flgPathDraw + drawOpaqueArea + boolFirstPoint)
                val point = Point()
                point.x = event.x.toInt()
                point.y = event.y.toInt()

                // Touching again after an outline is finished throws it away and starts a new
                // stroke.
                if (drawOpaqueArea && event.action == MotionEvent.ACTION_DOWN) {
                    reset()
                }

                if (flgPathDraw) {

                    if (boolFirstPoint) {

                        // The stroke closes when it comes back within 3 px of its start once 10
                        // points exist: the start point is appended and drawing stops with the
                        // selection finished.
                        if (comparePoint(mFirstPoint, point)) {
                            // Coming back near the start stores the start Point object itself,
                            // closing the outline.
                            points.add(mFirstPoint!!)
                            fullImagePoints.add(
                                Point(
                                    (mFirstPoint!!.x * ratioWidth).toInt(),
                                    (mFirstPoint!!.y * ratioHeight).toInt()
                                )
                            )
                            flgPathDraw = false
                            drawOpaqueArea = true
                        } else {
                            points.add(point)
                            fullImagePoints.add(
                                Point(
                                    (point.x * ratioWidth).toInt(),
                                    (point.y * ratioHeight).toInt()
                                )
                            )
                        }

                    } else {
                        points.add(point)
                        fullImagePoints.add(
                            Point(
                                (point.x * ratioWidth).toInt(),
                                (point.y * ratioHeight).toInt()
                            )
                        )
                    }





                    // The first accepted point becomes the stroke's start, which comparePoint
                    // checks later points against.
                    if (!boolFirstPoint) {
                        mFirstPoint = point
                        boolFirstPoint = true
                    }


                }

                invalidate()



                // On lift, a stroke with more than 12 points that ends away from its start is
                // closed by appending the start. A stroke of 12 points or fewer is discarded.
                if (event.action == MotionEvent.ACTION_UP) {

                    mLastPoint = point

                    if (flgPathDraw) {
                        if (points.size > 12) {

                            if (!comparePoint(mFirstPoint, mLastPoint)) {
                                flgPathDraw = false
                                points.add(mFirstPoint!!)
                                fullImagePoints.add(
                                    Point(
                                        (mFirstPoint!!.x * ratioWidth).toInt(),
                                        (mFirstPoint!!.y * ratioHeight).toInt()
                                    )
                                )
                                drawOpaqueArea = true
                            }
                        } else {
                            reset()
                        }
                    }
                }
                // A stroke that has stopped accepting points without a finished outline is
                // cleared.
                if (!drawOpaqueArea && !flgPathDraw) {
                    reset()
                }
                return true
            }

            1 ->
            {
                // Feeds the detector for double taps; its result is ignored and this method does
                // its own move and resize handling.
                gDetector.onTouchEvent(event)


                if (event.action == MotionEvent.ACTION_DOWN) {

                    // The hit test uses the circle's bounding square, so a touch in a corner of
                    // that square also starts a move.
                    if (event.x < circleX + circleRadius &&
                        event.x > circleX - circleRadius &&
                        event.y < circleY + circleRadius &&
                        event.y > circleY - circleRadius
                    ) {
                        moving = true
                        previewX = event.x
                        previewY = event.y
                    }
                }

                if (event.action == MotionEvent.ACTION_MOVE) {

                    if (moving) {
                        circleX += event.x - previewX
                        circleY += event.y - previewY

                        previewX = event.x
                        previewY = event.y
                    }
                    else{

                        // A drag from outside the shape resizes it instead: the radius becomes the
                        // larger axis distance from the centre, at least 100. For example, centre
                        // (500,500) and touch (620,530) give 120.
                        circleRadius = abs(event.x - (circleX))
                            .coerceAtLeast(abs(event.y - (circleY)))

                        if (circleRadius < 100)
                        {
                            circleRadius = 100f
                        }

                    }
                    drawOpaqueArea = true
                    invalidate()
                }

                if (event.action == MotionEvent.ACTION_UP) {
                    moving = false
                }

                return true
            }


            2 -> {

                gDetector.onTouchEvent(event)


                if (event.action == MotionEvent.ACTION_DOWN) {

                    // The 5 px margin means touches on the border itself resize the rectangle
                    // rather than move it.
                    if (event.x < rectCrop.right - 5 &&
                        event.x > rectCrop.left + 5 &&
                        event.y < rectCrop.bottom - 5 &&
                        event.y > rectCrop.top + 5
                    ) {
                        moving = true
                        previewX = event.x
                        previewY = event.y
                    }

                }

                if (event.action == MotionEvent.ACTION_MOVE) {

                    if (moving) {
                        rectCrop.left += (event.x - previewX)
                        rectCrop.top += (event.y - previewY)
                        rectCrop.right += (event.x - previewX)
                        rectCrop.bottom += (event.y - previewY)

                        previewX = event.x
                        previewY = event.y
                    } else {
                        // Each edge follows the finger only if at least 100 px remain, and later
                        // checks see the edges already moved. With left 100 and right 800, x = 650
                        // moves left to 650, while x = 750 moves right to 750.
                        if (event.x < rectCrop.right - 100) {
                            rectCrop.left = event.x
                        }

                        if (event.x > rectCrop.left + 100) {
                            rectCrop.right = event.x
                        }

                        if (event.y > rectCrop.top + 100) {
                            rectCrop.bottom = event.y
                        }

                        if (event.y < rectCrop.bottom - 100) {
                            rectCrop.top = event.y
                        }
                    }
                    drawOpaqueArea = true
                    invalidate()
                }

                if (event.action == MotionEvent.ACTION_UP) {
                    moving = false
                }

                return true
            }

            else -> return false
        }
    }

    /**
     * Clears only freehand state and dimming; the circle and rectangle keep their positions.
     */
    fun reset() {
        points.clear()
        fullImagePoints.clear()
        flgPathDraw = true
        mFirstPoint = null
        boolFirstPoint = false
        mLastPoint = null
        drawOpaqueArea = false
        invalidate()
    }


    /**
     * True when the two points differ by at most 2 px on each axis and at least 10 points exist.
     * Both arguments must be non-null, or the !! throws.
     */
    private fun comparePoint(first: Point?, current: Point?): Boolean {
        if ((current!!.x - 3 < first!!.x && first.x < current.x + 3) && (current.y - 3 < first.y && first.y < current.y + 3) && points.size >= 10) {

            return true
        } else {
            return false
        }
    }

    /**
     * Crops the current selection and starts [nextActivity] with it.
     * Returns 0 on success, -1 if the freehand selection has too few points,
     * -2 if the result is smaller than 512 px on both sides, -5 if the selection is empty.
     */
    fun cropSelectionNew(nextActivity: Class<*>): Int {

        // Stored for proceedAreaTooSmall and proceedFullArea.
        this.nextActivity = nextActivity

        if (currentMode == 0 && points.size < 12) {
            return -1
        }

        var cbmp: Bitmap?
        var selectionPath: Path

        var x: Int = 0
        var y: Int = 0
        var width:Int = 0
        var height:Int = 0


        var newIntent = Intent(mContext, nextActivity)


            val bounds = RectF()



            // The box x, y, width, height is computed in loadedImage coordinates.
            when (currentMode) {

                0 -> {
                    // Uses the selectedPath that onDraw last built from fullImagePoints.
                    selectedPath!!.computeBounds(bounds, false)
                    x = bounds.left.toInt()
                    y = bounds.top.toInt()
                    width = bounds.width().toInt()
                    height = bounds.height().toInt()
                }

                1 -> {
                    selectionPath = Path()

                    // The radius is scaled by the larger of the two ratios.
                    selectionPath.addCircle(
                        (circleX * ratioWidth).toInt().toFloat(),
                        (circleY * ratioHeight).toInt().toFloat(),
                        (circleRadius * ratioWidth.coerceAtLeast(ratioHeight)).toInt().toFloat(),
                        Path.Direction.CW
                    )


                    selectionPath.computeBounds(bounds, false)
                    x = bounds.left.toInt()
                    y = bounds.top.toInt()
                    width = bounds.width().toInt()
                    height = bounds.height().toInt()

                    Log.d("computeCircle","WxH "+width + " x "+ height)
                }

                2 -> {
                    x = (rectCrop.left * ratioWidth).toInt()
                    y = (rectCrop.top * ratioHeight).toInt()
                    width = (rectCrop.width() * ratioWidth).toInt()
                    height = (rectCrop.height() * ratioHeight).toInt()
                }
            }

        // A negative origin moves to 0 with the size unchanged. Then width and height are trimmed
        // so the box ends at loadedImage's edge; for example, x 1200 with width 100 on a 1250-wide
        // image gives width 50.
        if (x < 0) {
            x = 0
        }
        if (y < 0) {
            y = 0
        }
        if (x + width > loadedImage.width) {
            width = loadedImage.width - x
        }
        if (y + height > loadedImage.height) {
            height = loadedImage.height - y
        }



        // An empty or fully clamped-away box returns -5.
        if (height > 0 && width > 0 ) {


            cbmp = Bitmap.createBitmap(loadedImage, x, y, width, height)

            cbmp = Bitmap.createScaledBitmap(cbmp!!, cbmp.width, cbmp.height, true)
            val finalBmp = cbmp

            cbmp = Bitmap.createScaledBitmap(finalBmp, finalBmp.width, finalBmp.height, true)
            // A blank bitmap of the box size, with finalBmp's config; finalBmp keeps the cut-out
            // pixels.
            cbmp = Bitmap.createBitmap(cbmp.width, cbmp.height, finalBmp.config)

            val tempCanvas = Canvas(cbmp!!)
            val tempPaint = Paint()
            tempPaint.isAntiAlias = true
            tempPaint.isFilterBitmap = true
            tempPaint.isDither = true
            tempPaint.strokeJoin = Paint.Join.ROUND
            tempPaint.strokeCap = Paint.Cap.ROUND
            selectionPath = Path()


            if (currentMode == 0) {
                // No scaled points means no mask can be built, so this returns -1.
                if (fullImagePoints.size == 0) {
                    return -1
                }
                // The mask starts at the first stored point and joins the others with straight
                // lines, shifted by the box origin.
                for (i in fullImagePoints.indices) {

                    if (i == 0) selectionPath.moveTo(
                        (fullImagePoints[i].x - x).toFloat(),
                        (fullImagePoints[i].y - y).toFloat()
                    ) else selectionPath.lineTo(
                        (fullImagePoints[i].x - x).toFloat(),
                        (fullImagePoints[i].y - y).toFloat()
                    )



                }
                // With the default FILL style, the path marks the shape's pixels. Drawing finalBmp
                // with SRC_IN then keeps the image only there and leaves the rest transparent.
                tempCanvas.drawPath(selectionPath, tempPaint)
                tempPaint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.SRC_IN))
                tempCanvas.drawBitmap(finalBmp, 0f, 0f, tempPaint)
            }

            if (currentMode == 1) {
                selectionPath = Path()

                // Circle centre shifted by the box origin, so the mask lines up with the cut-out
                // pixels.
                selectionPath.addCircle(

                    ((circleX* ratioWidth).toInt() - x).toFloat(),
                    ((circleY* ratioHeight).toInt() - y).toFloat(),
                    (circleRadius * ratioWidth.coerceAtLeast(ratioHeight)).toInt().toFloat(),
                    Path.Direction.CW
                )
                tempCanvas.drawPath(selectionPath, tempPaint)
                tempPaint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.SRC_IN))
                tempCanvas.drawBitmap(finalBmp, 0f, 0f, tempPaint)
            }

            if (currentMode == 2) {
                selectionPath = Path()

                // The rectangle mask uses unrounded floats, shifted by the box origin.
                selectionPath.addRect(
                    rectCrop.left * ratioWidth - x,
                    rectCrop.top * ratioHeight - y,
                    rectCrop.right * ratioWidth - x,
                    rectCrop.bottom * ratioHeight - y,
                    Path.Direction.CW
                )

                tempCanvas.drawPath(selectionPath, tempPaint)
                tempPaint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.SRC_IN))
                tempCanvas.drawBitmap(finalBmp, 0f, 0f, tempPaint)
            }

            // The masked bitmap goes through BitmapCropper's cropBitmapToBoundingBox. A result
            // under 512 px on both sides is kept, and -2 is returned so that proceedAreaTooSmall
            // can be offered.
            val croppedBitmap = BitmapCropper.getBitmapCropper()!!.cropBitmapToBoundingBox(cbmp!!)
            if (croppedBitmap.height < 512 && croppedBitmap.width < 512) {
                proceedAnywayBitmap = croppedBitmap
                return -2
            }

            var finalBitmap = croppedBitmap
            // Anything larger than 512 on either side is scaled to fit 512 with its aspect kept,
            // so 800x600 becomes 512x384.
            if (croppedBitmap.width > 512 || croppedBitmap.height > 512) {
                if (croppedBitmap.width > croppedBitmap.height) {
                    finalBitmap = Bitmap.createScaledBitmap(
                        croppedBitmap,
                        512,
                        (512f * croppedBitmap.height / croppedBitmap.width).toInt(),
                        true
                    )
                }
                else if (croppedBitmap.height > croppedBitmap.width) {

                    finalBitmap = Bitmap.createScaledBitmap(
                        croppedBitmap,
                        (512f * croppedBitmap.width / croppedBitmap.height).toInt(),
                        512,
                        true
                    )
                }
                else {
                    finalBitmap = Bitmap.createScaledBitmap(
                        croppedBitmap,
                        512,
                        512,
                        true
                    )
                }
            }
            // The image is saved and the next activity launched before 0 is returned.
            prepareEraseIntent(finalBitmap, newIntent)
            startEraseActivity(newIntent)
            return 0

        }
        else{
            return -5
        }
    }

    private fun startEraseActivity(newIntent: Intent) {
        mContext.startActivity(newIntent)
    }

    /** Darkens everything outside the selection path and outlines it.  */
    private fun drawOpaque(canvas: Canvas, selectionPath: Path) {
        val layerPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        // A fresh full-view overlay is allocated on each draw that dims.
        val tempMutableBitmap: Bitmap = Bitmap.createBitmap(mBitmap.width, mBitmap.height, Bitmap.Config.ARGB_8888)

        val newCanvas = Canvas(tempMutableBitmap)




        // Black with alpha 0x77, about 47% opaque, filling the overlay.
        layerPaint.color = 0x77000000
        layerPaint.style = Paint.Style.FILL


        newCanvas.drawPaint(layerPaint)
        // CLEAR punches the selection shape out of the dim layer, so the image shows undimmed
        // inside it.
        layerPaint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.CLEAR))


        newCanvas.drawPath(selectionPath, layerPaint)
        layerPaint.setXfermode(null)



        // Light-gray outline using the paint's default stroke width.
        layerPaint.color = Color.LTGRAY
        layerPaint.style = Paint.Style.STROKE

        newCanvas.drawPath(selectionPath, layerPaint)


        // By now layerPaint has no xfermode, so the overlay is blended over the picture normally.
        canvas.drawBitmap(tempMutableBitmap, 0f, 0f, layerPaint)


    }

    /**
     * Used after cropSelectionNew has returned -2. It passes the kept small crop through
     * BitmapStretcherToDims' stretch with 512 and starts nextActivity with the result.
     */
    fun proceedAreaTooSmall()
    {
        val stretchedBitmap = BitmapStretcherToDims.getBitmapStretcher()!!.stretch(proceedAnywayBitmap!!, 512)

        var newIntent = Intent(mContext, nextActivity)
        prepareEraseIntent(stretchedBitmap, newIntent)
        mContext.startActivity(newIntent)

    }

    /**
     * Saves bmp with StorageUtils and passes the string form of the result under "choosenBitmap",
     * along with the bitmap size and screen width. The pack extras are copied only when the
     * calling intent has "stickers_in_pack".
     */
    private fun prepareEraseIntent(bmp: Bitmap?, newIntent: Intent) {
        newIntent.putExtra(
            "choosenBitmap",
            StorageUtils.saveBitmapToTmpDir(bmp!!, "crop", mContext).toString()
        )
        newIntent.putExtra("widthscreen", bmp.width)
        newIntent.putExtra("heightscreen", bmp.height)
        newIntent.putExtra("Wscreen", ScreenDimentionsReader.getReader(mContext)!!.width)
        if (intent.hasExtra("stickers_in_pack")) {
            newIntent.putExtra("stickers_in_pack", intent.getIntExtra("stickers_in_pack", -1))
            newIntent.putExtra("pack_name", intent.getStringExtra("pack_name"))
        }
    }

    /**
     * Skips the selection: clears freehand state, passes the whole working bitmap through
     * cropBitmapToBoundingBox and scales it to fit 512 with its aspect kept.
     */
    public fun proceedFullArea()
    {
        reset()
        var newIntent = Intent(mContext, nextActivity)

        var finalBitmap = BitmapCropper.getBitmapCropper()!!.cropBitmapToBoundingBox(loadedImage)

        if (finalBitmap.width > 512 || finalBitmap.height > 512) {
            if (finalBitmap.width > finalBitmap.height) {
                finalBitmap = Bitmap.createScaledBitmap(
                    finalBitmap,
                    512,
                    (512f * finalBitmap.height / finalBitmap.width).toInt(),
                    true
                )
            } else if (finalBitmap.height > finalBitmap.width) {

                finalBitmap = Bitmap.createScaledBitmap(
                    finalBitmap,
                    (512f * finalBitmap.width / finalBitmap.height).toInt(),
                    512,
                    true
                )
            } else {
                finalBitmap = Bitmap.createScaledBitmap(
                    finalBitmap,
                    512,
                    512,
                    true
                )
            }
        }
        prepareEraseIntent(finalBitmap, newIntent)
        startEraseActivity(newIntent)
    }

    /**
     * The gesture callbacks below, other than onDoubleTapEvent, do nothing; the false ones do not
     * consume the event.
     */
    override fun onShowPress(motionEvent: MotionEvent) {

    }

    override fun onSingleTapUp(motionEvent: MotionEvent): Boolean {
        return false
    }

    override fun onDown(motionEvent: MotionEvent): Boolean {
        return false
    }

    override fun onFling(
        motionEvent: MotionEvent,
        motionEvent1: MotionEvent,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        return false
    }

    override fun onScroll(
        motionEvent: MotionEvent,
        motionEvent1: MotionEvent,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        return false
    }

    override fun onLongPress(motionEvent: MotionEvent) {

    }

    override fun onDoubleTap(motionEvent: MotionEvent): Boolean {
        return false
    }

    override fun onSingleTapConfirmed(motionEvent: MotionEvent): Boolean {



        return false
    }

    /**
     * Called for the events of the second tap of a double tap. It restores the default circle or
     * rectangle and shows the dimmed selection.
     */
    override fun onDoubleTapEvent(motionEvent: MotionEvent): Boolean {

        when (currentMode){
            1 -> {
                circleX = (mBitmap.width / 2).toFloat()
                circleY = (mBitmap.height / 2).toFloat()
                circleRadius = (min(mBitmap.width, mBitmap.height) / 4).toFloat()
            }
            2 -> {
                ratioWidth = loadedImage.width.toFloat() / mBitmap.width.toFloat()
                ratioHeight = loadedImage.height.toFloat() / mBitmap.height.toFloat()

                rectCrop = RectF(
                    (mBitmap.width / 8).toFloat(),
                    (mBitmap.height / 8).toFloat(),
                    (mBitmap.width * 7 / 8).toFloat(),
                    (mBitmap.height * 7 / 8).toFloat()
                )
            }
        }

        drawOpaqueArea = true
        invalidate()
        // Returning true marks the double-tap event as handled.
        return true
    }
}
