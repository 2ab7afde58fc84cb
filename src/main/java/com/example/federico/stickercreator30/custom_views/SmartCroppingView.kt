/*
 * Lets the user mark foreground and background strokes on a view-sized copy of a picture, then
 * uses OpenCV watershed to split the picture along those strokes and shows the chosen region
 * tinted red. onSizeChanged scales the picture to the view and setImage builds the working Mats,
 * so every other call depends on the view having been laid out once. Touch moves draw into two
 * Mats: markers holds the seed labels for the segmentation, and markersVisual holds the overlay
 * the user sees. Ending a stroke runs runWaterShed, which stores its mask in fgMask. saveFg turns
 * that mask into contours, scales them onto the full-resolution picture, cuts out the subject with
 * transparency on a background coroutine and hands the result to CropActivity.
 */
package com.example.federico.stickercreator30.custom_views

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.net.Uri
import android.util.Log
import android.view.MotionEvent
import android.view.View

import androidx.core.content.ContextCompat

import com.example.federico.stickercreator30.CropActivity
import com.example.federico.stickercreator30.R
import com.example.federico.stickercreator30.component_animations.FabHideAnimation
import com.example.federico.stickercreator30.utility.BitmapCropper
import com.example.federico.stickercreator30.utility.BitmapResiser
import com.example.federico.stickercreator30.utility.BitmapStretcherToDims
import com.example.federico.stickercreator30.utility.StorageUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfInt4
import org.opencv.core.MatOfPoint
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc

/**
 * fullImagePath is read again by proceedFullImage and saveFg unless setFullSizeBitmap has run.
 * mContext is cast to CropActivity when results are delivered, so it must be one.
 */
class SmartCroppingView(private val mContext: Context, chooseBitmap: Bitmap, private val fullImagePath: Uri, private val activity : Activity) : View(mContext) {

    /**
     * setImage fills this, and showImage then replaces it with a blank bitmap of equal size and
     * config. Only setFullSizeBitmap puts a real picture here for export. Because it is lateinit,
     * reading it before the first onSizeChanged throws.
     */
    private lateinit var fullSizeBitmap: Bitmap
    /**
     * This is the view-sized bitmap that onDraw paints. showImage writes Mats into it in place, so
     * its size must match theirs.
     */
    private var showBitmap: Bitmap
    /**
     * setFullSizeBitmap sets this and nothing here clears it. While it is false, both export paths
     * reload the picture from fullImagePath.
     */
    private var settedFullBitmapFromUp = false
    /**
     * Holds the fullSizeBitmap from before the last setFullSizeBitmap, so resetFullBitmap can
     * restore it.
     */
    private var previewLoadedFullSizeBitmap : Bitmap? = null


    /**
     * Seed labels, one 32-bit int per pixel. 0 means unlabeled, 5 a background stroke, 246 a
     * foreground stroke, and 100 the contour lines that runWaterShed adds.
     */
    private var markers: Mat? = null
    private var preprocessed: Mat? = null
    /**
     * RGBA overlay of the strokes: opaque black for background, opaque red for foreground, and
     * alpha 10 elsewhere and wherever a stroke was erased.
     */
    private var markersVisual: Mat? = null
    /**
     * (-1,-1) means no stroke is in progress. The next MOVE then starts its segment at its own
     * point.
     */
    private var prevPt = Point(-1.0, -1.0)
    /**
     * The picture as a 3-channel RGB Mat at view size; touch bounds are checked against its
     * columns and rows.
     */
    private val image = Mat()
    /**
     * The three thickness values are in image pixels. Their setters derive them from scaleFactor.
     */
    private var thickness = 5
    private var eraseThickness = 5
    private var foregroundThickness = 5
    private var scaleFactor = 1.0f
    private val maxBitmapDims = 1250
    /**
     * Target edge for the exported subject. Larger results are shrunk toward it, and smaller ones
     * are stretched or padded.
     */
    private val subjectMaxDims = 512
    /**
     * The watershed result as a 3-channel mask, 255 on the foreground and 0 elsewhere. It stays
     * empty until the first runWaterShed, and while empty saveFg returns -1.
     */
    private var fgMask = Mat()

    /**
     * offsetX and offsetY are subtracted from each touch, while offsetTouchY is added to y.
     */
    private var offsetX = 0
    private var offsetY = 0
    private var offsetTouchY = 0


    /**
     * An erase move sets this so the next onDraw paints one cursor circle at eraseX/eraseY, and
     * onDraw then clears it.
     */
    private var drawingErase = false
    private var eraseX = -100.0
    private var eraseY = -100.0
    private val paint = Paint()
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private var drawingFinalBitmap = false
    private var intent : Intent? = null

    /**
     * 0 lets touches pass through unhandled, 1 paints background seeds, 4 erases seeds, and any
     * other value paints foreground seeds.
     */
    var currentMode = 0


    /**
     * True while the buttons are shown and may be hidden. It keeps one gesture from calling
     * hideFabs or showFabs repeatedly.
     */
    private var hidingFabs = true


    /**
     * This must be set through setFabHideAnimation before the first touch, because onTouchEvent
     * dereferences it with !!.
     */
    private var fabHideAnimation: FabHideAnimation? = null


    init {
        alpha = 0.98f
        paint.isDither = true
        paint.isFilterBitmap = true
        paint.color = ContextCompat.getColor(mContext, R.color.colorErasefab)

        // showBitmap starts as a same-size copy of chooseBitmap, and onSizeChanged later scales it
        // to the view.
        showBitmap = Bitmap.createScaledBitmap(
                chooseBitmap, chooseBitmap.width, chooseBitmap.height, true
        )
    }

    fun setOffsetY(offsetY: Int) {
        offsetTouchY = offsetY
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Normal path: the picture, then the erase cursor, then the stroke overlay. The else
        // branch paints fullSizeBitmap for a single frame and resets the flag.
        if (!drawingFinalBitmap) {

            canvas.drawBitmap(showBitmap, 0f, 0f, bitmapPaint)

            if (drawingErase) {
                // The circle's diameter is eraseThickness, so 20 gives a radius of 10. Clearing
                // the flag makes it vanish on the next redraw unless another erase move sets it
                // again.
                canvas.drawCircle(eraseX.toFloat(), eraseY.toFloat(), (eraseThickness / 2).toFloat(), paint)
                drawingErase = false
            }

            // The stroke overlay gets a bitmap of its own at view size, drawn above showBitmap.
            val overlay = Bitmap.createBitmap(showBitmap.width, showBitmap.height, Bitmap.Config.ARGB_8888)
            // matToBitmap needs equal sizes. This holds because markersVisual is created from
            // image, and image comes from the current showBitmap.
            Utils.matToBitmap(markersVisual, overlay)
            canvas.drawBitmap(overlay, 0f, 0f, bitmapPaint)

        } else {
            canvas.drawBitmap(fullSizeBitmap, 0f, 0f, bitmapPaint)
            drawingFinalBitmap = false

        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Scaling to the exact view size makes view pixels and image pixels the same, so touch
        // coordinates index the Mats directly. setImage then rebuilds every Mat, which discards
        // all strokes.
        showBitmap = Bitmap.createScaledBitmap(showBitmap, w, h, true)
        Log.d("smartCropping", "onSizeChanged ${showBitmap.width}x${showBitmap.height}")

        setImage(showBitmap)
    }


    override fun onTouchEvent(event: MotionEvent?): Boolean {

        if (event == null) return false

        // Example: a touch at (300, 400) with offsetX 20, offsetY 50 and offsetTouchY 10 becomes
        // (280, 360).
        event.setLocation(event.x - offsetX, event.y - offsetY + offsetTouchY)

        // Leaving the image ends the current stroke. Segmentation runs for every event out here,
        // not only UP.
        if (event.x < 0 || event.x >= image.cols() || event.y < 0 || event.y >= image.rows()) {

            //out of image
            if (event.action == MotionEvent.ACTION_UP) {
                fabHideAnimation!!.showFabs()
                hidingFabs = true
            }
            prevPt = Point(-1.0, -1.0)
            runWaterShed()
            return super.onTouchEvent(event)

        } else {

            val duration = event.eventTime - event.downTime

            // The buttons hide only after a drag has lasted more than 350 ms since the finger went
            // down.
            if (event.action == MotionEvent.ACTION_MOVE && duration > 350 && hidingFabs) {
                fabHideAnimation!!.hideFabs()
                hidingFabs = false
            }

            if (event.action == MotionEvent.ACTION_UP) {
                fabHideAnimation!!.showFabs()
                hidingFabs = true
            }

            // In mode 0 the method returns false, so the view does not consume the gesture.
            if (currentMode != 0) {

                if (event.action == MotionEvent.ACTION_DOWN) {
                    prevPt = Point(event.x.toDouble(), event.y.toDouble())
                    eraseX = prevPt.x
                    eraseY = prevPt.y

                }

                // Lifting the finger ends the stroke and reruns the segmentation with all strokes
                // so far.
                if (event.action == MotionEvent.ACTION_UP) {
                    if (currentMode == 4) {
                        drawingErase = false
                        invalidate()
                    }
                    prevPt = Point(-1.0, -1.0)
                    runWaterShed()
                }


                if (event.action == MotionEvent.ACTION_MOVE) {

                    val pt = Point(event.x.toDouble(), event.y.toDouble())

                    if (prevPt.x < 0)
                        prevPt = pt

                    // 1 draws background, 4 erases, any other mode draws foreground
                    when (currentMode) {
                        1 -> {
                            // markers has one channel, so only the first value of the Scalar is
                            // written. The 8 selects 8-connected lines.
                            Imgproc.line(markers, prevPt, pt, Scalar(5.0, 5.0, 5.0), thickness, 8, 0)
                            Imgproc.line(markersVisual, prevPt, pt, Scalar(0.0, 0.0, 0.0, 255.0), thickness, 8, 0)
                        }
                        4 -> {

                            drawingErase = true

                            // Erasing writes label 0 back into markers and alpha 10 into the
                            // overlay, which is the fill both start with.
                            Imgproc.line(markers, prevPt, pt, Scalar(0.0, 0.0, 0.0), eraseThickness, 8, 0)
                            Imgproc.line(markersVisual, prevPt, pt, Scalar(0.0, 0.0, 0.0, 10.0), eraseThickness, 8, 0)

                            eraseX = pt.x
                            eraseY = pt.y
                        }
                        else -> {
                            Imgproc.line(markers, prevPt, pt, Scalar(246.0, 246.0, 246.0), foregroundThickness, 8, 0)
                            Imgproc.line(markersVisual, prevPt, pt, Scalar(255.0, 0.0, 0.0, 255.0), foregroundThickness, 8, 0)
                        }
                    }

                    prevPt = pt
                    invalidate()

                }
                return true
            } else {
                return false
            }
        }

    }


    private fun runWaterShed() {
        // The 8-bit conversion keeps labels 0, 5, 100 and 246, since all fit in 0–255, while
        // drawContours writes label 100. The matrix then returns to 32 bits, because watershed
        // requires CV_32S markers.
        markers!!.convertTo(markers, CvType.CV_8U)
        val contours = ArrayList<MatOfPoint>()
        val hierarchy = MatOfInt4()
        // Every contour found in preprocessed is drawn as a one-pixel line of label 100 on top of
        // the user's strokes.
        Imgproc.findContours(preprocessed, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE)
        for (i in 0..contours.count() - 1) {
            Imgproc.drawContours(markers, contours, i, Scalar.all(100.0))
        }
        markers!!.convertTo(markers, CvType.CV_32S)
        // Watershed writes into a fresh copy, so markers keeps only the seeds for the next run.
        fgMask = Mat()
        markers!!.copyTo(fgMask)

        // Pixels where the image itself is zero keep the grey 130 fill; everywhere else the image
        // is copied in.
        val sceneCopy = Mat(image.rows(), image.cols(), image.type(), Scalar(130.0, 130.0, 130.0))
        image.copyTo(sceneCopy, image)


        // Watershed fills fgMask with the region labels and marks boundaries between regions as
        // -1.
        Imgproc.watershed(sceneCopy, fgMask)

        // Example: label 246 stays 246 and is thresholded to 255, while labels 5 and 100 become 0.
        // A boundary of -1 saturates to 0 in the 8-bit conversion and also stays 0.
        fgMask.convertTo(fgMask, CvType.CV_8U)
        Imgproc.cvtColor(fgMask, fgMask, Imgproc.COLOR_GRAY2BGR)
        Imgproc.threshold(fgMask, fgMask, 127.0, 255.0, Imgproc.THRESH_BINARY)

        val sceneCopyRS = Mat(image.rows(), image.cols(), image.type())
        sceneCopy.copyTo(sceneCopyRS)

        // Foreground pixels drop to 0 and the rest keep their sceneCopy values, so sceneCopyRS is
        // non-zero roughly outside the foreground.
        Core.subtract(sceneCopyRS, fgMask, sceneCopyRS)


        val paleSceneCopy = Mat(sceneCopyRS.rows(), sceneCopyRS.cols(), sceneCopyRS.type(), Scalar(255.0, 0.0, 0.0))
        // Outside the foreground the image is copied in, while the foreground keeps (255,0,0).
        image.copyTo(paleSceneCopy, sceneCopyRS)

        // The background averages the image with itself and is unchanged. A foreground pixel of
        // (100,100,100) becomes about (178,50,50).
        Core.addWeighted(image, 0.5, paleSceneCopy, 0.5, 0.0, paleSceneCopy, CvType.CV_8UC3)

        sceneCopyRS.release()
        showImage(paleSceneCopy)
        paleSceneCopy.release()

        sceneCopy.release()


    }

    private fun setImage(currentImage: Bitmap) {

        // The copy's size and config outlive showImage, which blanks it.
        fullSizeBitmap = Bitmap.createBitmap(currentImage)

        Utils.bitmapToMat(currentImage, image)

        // The alpha channel is dropped because watershed works on 8-bit 3-channel images.
        Imgproc.cvtColor(image, image, Imgproc.COLOR_RGBA2RGB)

        showBitmap = Bitmap.createBitmap(currentImage)

        preprocessed = Mat()

        Log.d("smartCropping", "setImage ${image.rows()}x${image.cols()}")


        Imgproc.cvtColor(image, preprocessed, Imgproc.COLOR_RGB2GRAY)

        val morphKernel = Mat.ones(5, 5, CvType.CV_8U)
        // With THRESH_OTSU, the threshold of 0 is ignored and computed from the histogram instead.
        Imgproc.threshold(preprocessed, preprocessed, 0.0, 255.0, Imgproc.THRESH_BINARY or Imgproc.THRESH_OTSU);

        Imgproc.morphologyEx(preprocessed, preprocessed, Imgproc.MORPH_OPEN, morphKernel);


        Imgproc.dilate(morphKernel, preprocessed, Mat.ones(3, 3, CvType.CV_8UC1), Point(-1.0, -1.0), 5);
        morphKernel.release()

        // New label and overlay Mats start with no strokes at all.
        markers = Mat(image.size(), CvType.CV_32SC1)
        markers!!.setTo(Scalar.all(0.0))
        markersVisual = Mat(image.size(), CvType.CV_8UC4)
        markersVisual!!.setTo(Scalar(0.0, 0.0, 0.0, 10.0))

        showImage(image)
    }

    //assegno al showBitmap la matrice passata come parametro; per far funzionare tutto non sappiamo perche devo prima riscalare il full, poi assegnare il giusto valore, instanziare una bitmap con la giusta misura di height e width e cofig
    private fun showImage(res: Mat) {
        // An empty Mat leaves the view unchanged.
        if (res.empty()) return

        System.gc()
        // res must have showBitmap's size for matToBitmap to accept it.
        Utils.matToBitmap(res, showBitmap)
        invalidate()
        System.gc()
        System.runFinalization()



        // The copies and same-size rescales change neither the dimensions nor the config, and
        // those are all the blank bitmap below inherits.
        var preResultingImage = Bitmap.createBitmap(fullSizeBitmap, 0, 0, fullSizeBitmap.width, fullSizeBitmap.height)
        preResultingImage = Bitmap.createScaledBitmap(preResultingImage, preResultingImage.width, preResultingImage.height, true)

        fullSizeBitmap = Bitmap.createScaledBitmap(preResultingImage, preResultingImage.width, preResultingImage.height, true)
        // This leaves fullSizeBitmap as a new, blank bitmap of the same size and config.
        fullSizeBitmap = Bitmap.createBitmap(fullSizeBitmap.width, fullSizeBitmap.height, preResultingImage.config)


    }

    /**
     * Runs on Dispatchers.Default and then returns to Main. Only Main touches the activity's views
     * and CropActivity.
     */
    fun proceedFullImage() {

        GlobalScope.launch(Dispatchers.Main) {

            var originalDimensionBitmap = withContext(Dispatchers.Default) {

                var contourBitmap = fullSizeBitmap

                try {
                    //todo: find a better way to handle fullSizeBitmap
                    if (!settedFullBitmapFromUp) contourBitmap = StorageUtils.loadBitmap(mContext, fullImagePath)
                    // The picture is cropped to its bounding box, then stretched if both sides are
                    // under 512, otherwise resized. For example, 400x300 is stretched and 600x300
                    // is resized.
                    contourBitmap = BitmapCropper.getBitmapCropper()!!.cropBitmapToBoundingBox(contourBitmap)

                    contourBitmap = if (contourBitmap.width < subjectMaxDims && contourBitmap.height < subjectMaxDims)
                        BitmapStretcherToDims.getBitmapStretcher()!!.stretch(contourBitmap, subjectMaxDims)
                    else
                        BitmapResiser.getBitmapResizer()!!.createResisedBitmap(contourBitmap, subjectMaxDims)

                } catch (e: Exception) {
                    // On failure, whatever bitmap the steps had reached is still delivered.
                    e.printStackTrace()
                }

                contourBitmap
            }

            // The progress overlay is hidden only after the background work has returned.
            activity.findViewById<View>(R.id.cropProgressLayout).visibility = View.GONE
            activity.findViewById<View>(R.id.cropProgressLayout).alpha = 0f
            activity.findViewById<View>(R.id.cropProgressLayout).isClickable = false

            (mContext as CropActivity).reciveFullImageFromAsync (originalDimensionBitmap)
        }

    }

    //return a value to determine which toast to show
   fun saveFg(): Int {

        // -1 means there is no mask or no contours. 0 only means the background export has
        // started; its real status arrives through reciveResultFromAsync.
        if (fgMask.empty()) return -1


        //work on a copy so that fgMask stays untouched
        val fgMaskDuplicate = Mat()
        fgMask.copyTo(fgMaskDuplicate)

        // This only holds the mask as a bitmap for the bounding-box lookup.
        val maskBitmap = Bitmap.createBitmap(showBitmap)
        Utils.matToBitmap(fgMask, maskBitmap)

        // maskBitmap has showBitmap's size, which matches fgMask as matToBitmap requires.
        val bbox = BitmapCropper.getBitmapCropper()!!.getMatBoundingBox(maskBitmap);

        var blurKernelSize = 3
        var medianKernelSize = 11

        // maxDims takes the larger of bbox[0] and bbox[1], or bbox[0] when they are equal.
        var maxDims = bbox[0]

        if (bbox[0] > bbox[1])
            maxDims = bbox[0]
        else if (bbox[1] > bbox[0])
            maxDims = bbox[1]

        // Example: 700 uses a median of 7 and a blur of 5, and 400 uses 11 and 3. At 300 or below,
        // no smoothing runs at all.
        if (maxDims > 650) {
            blurKernelSize = 5
            medianKernelSize = 7
        }


        if (maxDims > 300)
            // The median runs while the mask still has three channels.
            Imgproc.medianBlur(fgMaskDuplicate, fgMaskDuplicate, medianKernelSize)

        Imgproc.cvtColor(fgMaskDuplicate, fgMaskDuplicate, Imgproc.COLOR_RGB2GRAY)

        if (maxDims > 300) {
            Imgproc.blur(fgMaskDuplicate, fgMaskDuplicate, Size(blurKernelSize.toDouble(), blurKernelSize.toDouble()))
            Imgproc.erode(fgMaskDuplicate, fgMaskDuplicate, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, Size(blurKernelSize.toDouble(), blurKernelSize.toDouble())))
            Imgproc.dilate(fgMaskDuplicate, fgMaskDuplicate, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, Size(1.0, 1.0)))

        }

        var contours: List<MatOfPoint> = ArrayList()
        var hierarchy = MatOfInt4()
        // With RETR_LIST every contour is returned flat, and an all-black mask yields none.
        Imgproc.findContours(fgMaskDuplicate, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE)

        if (contours.isEmpty()) return -1

        // The outlines are redrawn at 255 and the contours searched again. The second list is the
        // one scaled onto the full picture.
        for (i in 0..contours.count() - 1) Imgproc.drawContours(fgMaskDuplicate, contours, i, Scalar.all(255.0));

        contours = ArrayList()
        hierarchy = MatOfInt4()
        Imgproc.findContours(fgMaskDuplicate, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE)

        if (contours.isEmpty()) return -1

        for (i in 0..contours.count() - 1) Imgproc.drawContours(fgMaskDuplicate, contours, i, Scalar.all(255.0));

        fgMaskDuplicate.release()


        GlobalScope.launch(Dispatchers.Main) {


            var cloneFullSizeBitmap = fullSizeBitmap
            // If loading fails, this unscaled copy is delivered together with -4.
            var originalDimensionBitmap = Bitmap.createScaledBitmap(fullSizeBitmap, fullSizeBitmap.width, fullSizeBitmap.height, true)
            // These are the current objects, not copies, and CropActivity receives them.
            val cloneShowBitmap = showBitmap
            val cloneImage = image

            val returnValue = withContext(Dispatchers.IO) {

                try {
                    //todo: find a better way to handle fullSizeBitmap
                    if (!settedFullBitmapFromUp) cloneFullSizeBitmap = StorageUtils.loadBitmap(mContext, fullImagePath)
                } catch (e: Exception) {
                    return@withContext -4
                }

                // Example: a full picture of 2500x2000 over a view of 1250x1000 gives factors 2
                // and 2, so contour point (100,50) maps to (200,100).
                val widthScaleFactor: Float = (cloneFullSizeBitmap.width.toFloat() / cloneShowBitmap.width)
                val heightScaleFactor: Float = (cloneFullSizeBitmap.height.toFloat() / cloneShowBitmap.height)

                val scaledContour = Path()

                for (j in 0..contours.count() - 1) {

                    val listOfConturPoints = contours.get(j).toList()

                    // Each contour opens its own subpath, and every subpath lies in one Path.
                    scaledContour.moveTo(listOfConturPoints[0].x.toFloat() * widthScaleFactor, listOfConturPoints[0].y.toFloat() * heightScaleFactor)

                    for (k in 1..listOfConturPoints.count() - 2) {
                        // Point k is the control point and point k+1 the end point. A contour of
                        // two points adds no curve, only the line back to its start.
                        scaledContour.quadTo(listOfConturPoints[k].x.toFloat() * widthScaleFactor, listOfConturPoints[k].y.toFloat() * heightScaleFactor, listOfConturPoints[k + 1].x.toFloat() * widthScaleFactor, listOfConturPoints[k + 1].y.toFloat() * heightScaleFactor)
                    }
                    scaledContour.lineTo(listOfConturPoints[0].x.toFloat() * widthScaleFactor, listOfConturPoints[0].y.toFloat() * heightScaleFactor)
                }
                // A fill treats every subpath as closed, not only this last one.
                scaledContour.close()

                cloneFullSizeBitmap.setHasAlpha(true)


                val maskedImageSrc = Bitmap.createBitmap(cloneFullSizeBitmap, 0, 0, cloneFullSizeBitmap.width, cloneFullSizeBitmap.height)
                // The path is filled opaque on a transparent bitmap. SRC_IN then keeps the picture
                // only where that fill has alpha, so the area outside the contours becomes
                // transparent.
                cloneFullSizeBitmap = Bitmap.createBitmap(cloneFullSizeBitmap.width, cloneFullSizeBitmap.height, maskedImageSrc.config)
                val canvas = Canvas(cloneFullSizeBitmap)
                val paint = Paint()
                paint.isAntiAlias = true
                paint.isFilterBitmap = true
                paint.isDither = true
                paint.strokeJoin = Paint.Join.ROUND
                paint.strokeCap = Paint.Cap.ROUND
                canvas.drawPath(scaledContour, paint)

                paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
                canvas.drawBitmap(maskedImageSrc, 0f, 0f, paint)

                originalDimensionBitmap = BitmapCropper.getBitmapCropper()!!.cropBitmapToBoundingBox(cloneFullSizeBitmap)

                // A side above 512 triggers resizing; otherwise the bitmap is left as it is.
                if (!(originalDimensionBitmap.width <= subjectMaxDims && originalDimensionBitmap.height <= subjectMaxDims)) {
                    originalDimensionBitmap = BitmapResiser.getBitmapResizer()!!.createResisedBitmap(originalDimensionBitmap, subjectMaxDims)
                    Log.d("asyncLog", "resizing")
                }
                var changed = false
                if (originalDimensionBitmap.height < subjectMaxDims && originalDimensionBitmap.width < subjectMaxDims) {
                    Log.d("asyncLog", "will strech")
                    changed = true
                    // The shorter side gets 40 pixels of padding and the longer becomes 512. For
                    // example, 300x200 becomes a canvas of 512x240 with the picture at (106,20),
                    // and 300x300 becomes 512x512.
                    val paddedWidth = if (originalDimensionBitmap.width < originalDimensionBitmap.height) originalDimensionBitmap.width + 40 else subjectMaxDims
                    val paddedHeight = if (originalDimensionBitmap.height < originalDimensionBitmap.width) originalDimensionBitmap.height + 40 else subjectMaxDims

                    val paint = Paint()
                    paint.isAntiAlias = true
                    paint.isFilterBitmap = true
                    paint.isDither = true
                    val bm = Bitmap.createBitmap(paddedWidth, paddedHeight, originalDimensionBitmap.config)
                    val canvas = Canvas(bm)
                    canvas.drawBitmap(originalDimensionBitmap, (paddedWidth / 2 - originalDimensionBitmap.width / 2).toFloat(), (paddedHeight / 2 - originalDimensionBitmap.height / 2).toFloat(), paint)

                    originalDimensionBitmap = Bitmap.createBitmap(bm, 0, 0, bm.width, bm.height)
                }

                // -3 reports that padding was applied; 0 reports that it was not.
                if (changed)
                    -3
                else
                    0
            }

            activity.findViewById<View>(R.id.cropProgressLayout).visibility = View.GONE
            activity.findViewById<View>(R.id.cropProgressLayout).alpha = 0f
            activity.findViewById<View>(R.id.cropProgressLayout).isClickable = false

            (mContext as CropActivity).reciveResultFromAsync(returnValue,originalDimensionBitmap,cloneShowBitmap,cloneImage)


        }

        // Returned before the coroutine finishes.
        return 0
    }

   fun setThickness(thickness: Int) {
        // The value is divided by scaleFactor and truncated: 20 at 2.0 gives 10, and 5 at 1.5
        // gives 3. setScaleFactor must therefore come first, because stored thicknesses are not
        // recomputed.
        this.thickness = (thickness / scaleFactor).toInt()
    }


    fun setEraseThickness(thickness: Int) {
        this.eraseThickness = (thickness / scaleFactor).toInt()

    }

    fun setFabHideAnimation(fabHideAnimation: FabHideAnimation?) {
        this.fabHideAnimation = fabHideAnimation
    }

    fun setForegroundThickness(foregroundThickness: Int) {
        this.foregroundThickness = (foregroundThickness / scaleFactor).toInt()
    }

    fun setOffsets(offsetX: Int, offsetY: Int) {
        this.offsetX = offsetX
        this.offsetY = offsetY
    }

    /**
     * Affects only later thickness setter calls.
     */
    fun setScaleFactor(scaleFactor: Float) {
        this.scaleFactor = scaleFactor
    }

    private fun animateUpperViews() {

        GlobalScope.launch(Dispatchers.Main) {

            delay(1000)
            // overridePendingTransition must follow startActivity to apply to that transition.
            mContext.startActivity(intent)
            activity.overridePendingTransition(R.anim.right_in, R.anim.left_out)

        }
    }

    fun resetFullBitmap() {
        // This throws unless setFullSizeBitmap has run before. settedFullBitmapFromUp stays true
        // afterwards.
        fullSizeBitmap = Bitmap.createScaledBitmap(previewLoadedFullSizeBitmap!! , previewLoadedFullSizeBitmap!!.width, previewLoadedFullSizeBitmap!!.height, true)
    }

    fun setFullSizeBitmap(bitmap: Bitmap){
        settedFullBitmapFromUp = true
        // This requires fullSizeBitmap to exist already, meaning onSizeChanged has run. The copy
        // is what resetFullBitmap restores.
        previewLoadedFullSizeBitmap = Bitmap.createScaledBitmap(fullSizeBitmap, fullSizeBitmap.width, fullSizeBitmap.height, true)
        fullSizeBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.width, bitmap.height, true)
    }


}
