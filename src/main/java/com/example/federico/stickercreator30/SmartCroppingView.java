/*
 * Lets the user paint background, foreground and erase strokes over an image, segments the subject
 * with OpenCV watershed, and hands the result to asynchronous croppers. onSizeChanged scales the
 * chosen bitmap to the view and calls setImage, which builds the RGB image Mat, a thresholded
 * preprocessed Mat and blank marker Mats. onTouchEvent paints strokes into markers (watershed
 * labels) and markersVisual (the drawn overlay), and runs runWaterShed when a stroke ends.
 * runWaterShed stores the segmentation in fgMask and shows a tinted preview. saveFg turns fgMask
 * into contours for SubjectAsynCropper, so it only returns 0 after runWaterShed has produced a
 * mask.
 */
package com.example.federico.stickercreator30;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;

import com.example.federico.stickercreator30.utility.SubjectAsynCropper;
import com.example.federico.stickercreator30.utility.SubjectAsynFullImage;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt4;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class SmartCroppingView extends View {
    private Paint bitmapPaint;
    private Paint paint;
    private Mat image;
    private Bitmap showBitmap;
    private Bitmap fullSizeBitmap;
    private boolean drawingFinalBitmap = false;
    /**
     * Watershed seed labels, 32-bit: 0 is unknown, 5 is background, 246 is foreground, and
     * runWaterShed adds 100 along contours of preprocessed. Null until setImage runs.
     */
    private Mat markers;
    private Mat markersVisual;
    /**
     * (-1, -1) means no previous point, so the next move starts its line at its own position
     * instead of joining an old stroke.
     */
    private Point prevPt = new Point(-1, -1);
    private Mat preprocessed;
    /**
     * Painting mode: 0 does not paint, 1 paints background, 4 erases, and any other value paints
     * foreground.
     */
    private int cur_marker = 0;
    /**
     * Stroke widths are in image pixels; the setters divide the requested width by scaleFactor.
     */
    private int thickness = 5;
    private int eraseThickness = 5;
    private int foregroundThickness = 5;
    private FabHideAnimation fabHideAnimation;
    private boolean drawingErase = false;
    private boolean hidingFabs = true;
    private int offsetX = 0;
    private int offsetY = 0;
    private float scaleFactor = 1.0f;
    private int maxBitmapDims = 1600;
    /**
     * Eraser circle centre, set on touch down and on each erase move.
     */
    private double eraseX = -100;
    private double eraseY = -100;
    private Mat fgMask;
    private Intent intent;
    /**
     * Set by setFullSizeBitmap and passed to both asynchronous tasks.
     */
    private boolean settedFullBitmapFromUp = false;
    private int subjectMaxDims = 512;
    private Context mContext;
    private Uri fullImagePath;
    private Activity activity;
    /**
     * Added to every touch Y before the bounds check.
     */
    private int offsetTouchY = 0;
    private Bitmap previewLoadedFullSizeBitmap;

    /**
     * The image Mats stay empty until onSizeChanged calls setImage, so touches and drawing depend
     * on the view having been laid out.
     */
    public SmartCroppingView(Context context, Bitmap chooseBitmap, Uri fullImagePath, Activity activity) {
        super(context);
        mContext = context;
        setDrawingCacheEnabled(true);
        setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);
        bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        image = new Mat();
        fgMask = new Mat();

        setAlpha(0.98f);
        paint = new Paint();
        paint.setColor(ContextCompat.getColor(context, R.color.colorErasefab));
        showBitmap = Bitmap.createScaledBitmap(chooseBitmap, chooseBitmap.getWidth(), chooseBitmap.getHeight(), true);
        this.fullImagePath = fullImagePath;
        this.activity = activity;
    }
    public void setOffsetY(int offset) {
        offsetTouchY = offset;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The normal path draws the image, then the stroke overlay, which markersVisual fills in
        // a bitmap of its own at view size on every frame.
        if (!drawingFinalBitmap) {
            canvas.drawBitmap(showBitmap, 0, 0, bitmapPaint);
            // The eraser circle shows only for the frame after an erase move, because the flag is
            // cleared once it is drawn.
            if (drawingErase) {
                canvas.drawCircle((float) eraseX, (float) eraseY, eraseThickness / 2, paint);
                drawingErase = false;
            }
            Bitmap overlay = Bitmap.createBitmap(showBitmap.getWidth(), showBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(markersVisual, overlay);
            canvas.drawBitmap(overlay, 0, 0, bitmapPaint);
        } else {
            canvas.drawBitmap(fullSizeBitmap, 0, 0, bitmapPaint);
            drawingFinalBitmap = false;
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Scaling to the view size makes image pixels match view coordinates. setImage then
        // rebuilds all Mats, so any painted strokes are lost on resize.
        showBitmap = Bitmap.createScaledBitmap(showBitmap, w, h, true);
        setImage(showBitmap);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;

        // Maps view coordinates to image coordinates; for example, y = 300 with offsetY 100 and
        // offsetTouchY 20 becomes 220.
        event.setLocation(event.getX() - offsetX, event.getY() - offsetY + offsetTouchY);
        // Any event outside the image breaks the current stroke and reruns watershed; on release
        // it also shows the FABs again.
        if ((event.getX() < 0) || (event.getX() >= image.cols()) || (event.getY() < 0) || (event.getY() >= image.rows())) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                fabHideAnimation.showFabs();
                hidingFabs = true;
            }
            prevPt = new Point(-1, -1);
            runWaterShed();
            return super.onTouchEvent(event);
        }
        long eventDuration = event.getEventTime() - event.getDownTime();

        // The FABs are hidden once per gesture, when a move comes more than 350 ms after touch
        // down; hidingFabs is true while they may still be hidden.
        if (event.getAction() == MotionEvent.ACTION_MOVE && eventDuration > 350 && hidingFabs) {
            fabHideAnimation.hideFabs();
            hidingFabs = false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            fabHideAnimation.showFabs();
            hidingFabs = true;
        }
        if (cur_marker != 0) { // Mode 0 leaves the touch unhandled here

            // Touch down records the start point and places the eraser there.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                prevPt = new Point(event.getX(), event.getY());
                eraseX = prevPt.x;
                eraseY = prevPt.y;
            }

            // On release prevPt is reset so the next stroke does not connect to this one, and
            // watershed runs on the new seeds.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (cur_marker == 4) {
                    drawingErase = false;
                    invalidate();
                }
                prevPt = new Point(-1, -1);
                runWaterShed();
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                Point pt = new Point(event.getX(), event.getY());
                // prevPt is negative after the touch re-enters the image, so the line starts at
                // the current point.
                if (prevPt.x < 0) {
                    prevPt = pt;
                }
                if (cur_marker == 1) { // background marker
                    Imgproc.line(markers, prevPt, pt, new Scalar(5, 5, 5),
                            thickness, 8, 0);
                    Imgproc.line(markersVisual, prevPt, pt, new Scalar(0, 0, 0, 255),
                            thickness, 8, 0);
                } else if (cur_marker == 4) { // ERASE: clears markers and shows the eraser circle
                    drawingErase = true;
                    // Writing 0 turns the swept labels back into unknown pixels.
                    Imgproc.line(markers, prevPt, pt, new Scalar(0, 0, 0),
                            eraseThickness, 8, 0);
                    // (0, 0, 0, 10) is the same faint fill that setImage gives the overlay, so
                    // erased strokes disappear from view.
                    Imgproc.line(markersVisual, prevPt, pt, new Scalar(0, 0, 0, 10),
                            eraseThickness, 8, 0);
                    eraseX = pt.x;
                    eraseY = pt.y;
                } else { //FOREGROUND case
                    Imgproc.line(markers, prevPt, pt, new Scalar(246, 246, 246),
                            foregroundThickness, 8, 0);
                    Imgproc.line(markersVisual, prevPt, pt, new Scalar(255, 0, 0, 255),
                            foregroundThickness, 8, 0);
                }
                prevPt = pt;
                invalidate();
            }
            // Returning true in painting modes keeps the rest of the gesture coming to this view.
            handled = true;
        }
        return handled;
    }

    public void runWaterShed() {
        // drawContours needs an 8-bit Mat. The stroke labels 0, 5 and 246 fit in 8 bits, so they
        // survive the round trip.
        markers.convertTo(markers, CvType.CV_8U);
        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        MatOfInt4 hierarchy = new MatOfInt4();

        Imgproc.findContours(preprocessed,
                contours,
                hierarchy,
                Imgproc.RETR_LIST,
                Imgproc.CHAIN_APPROX_SIMPLE);

        for (int i = 0; i < contours.size(); i++) {
            // Every outline found in the thresholded image becomes a seed labelled 100, which ends
            // up on the background side of the 127 threshold below.
            Imgproc.drawContours(markers, contours, i,
                    Scalar.all(100));
        }

        // watershed requires 32-bit signed markers.
        markers.convertTo(markers, CvType.CV_32SC1);
        // A fresh copy keeps the user's strokes in markers untouched by watershed.
        fgMask = new Mat();
        markers.copyTo(fgMask);
        // Channels that are 0 in the image become 130, so for example (0, 40, 0) becomes (130, 40,
        // 130), because the image is its own per-channel copy mask.
        Mat sceneCopy = new Mat(image.rows(), image.cols(), image.type(), new Scalar(130, 130, 130));
        image.copyTo(sceneCopy, image);
        Imgproc.watershed(sceneCopy, fgMask);
        // Boundary pixels labelled -1 saturate to 0, and labels 5, 100 and 246 stay as they are.
        fgMask.convertTo(fgMask, CvType.CV_8UC1);
        Imgproc.cvtColor(fgMask, fgMask, Imgproc.COLOR_GRAY2BGR);
        // Only foreground regions (246) pass 127 and become 255; everything else becomes 0, giving
        // a three-channel mask.
        Imgproc.threshold(fgMask, fgMask, 127, 255, Imgproc.THRESH_BINARY);

        Mat finalim = new Mat(image.rows(), image.cols(), image.type());
        sceneCopy.copyTo(finalim);
        // The saturating subtraction zeroes the foreground and leaves background pixels nonzero,
        // so finalim acts as a copy mask for the background.
        Core.subtract(finalim, fgMask, finalim);
        // tinted starts as (255, 0, 0) and receives the original pixels outside the foreground. The
        // 50/50 blend leaves those pixels unchanged and tints the foreground, e.g. (100, 100, 100)
        // becomes (178, 50, 50).
        Mat tinted = new Mat(finalim.rows(), finalim.cols(), finalim.type(), new Scalar(255, 0, 0));
        image.copyTo(tinted, finalim);
        Core.addWeighted(image, 0.5, tinted, 0.5, 0, tinted, CvType.CV_8UC3);
        finalim.release();
        showImage(tinted);
        tinted.release();
        sceneCopy.release();
    }


    public void setImage(Bitmap currentImage) {
        // fullSizeBitmap and showBitmap both start as copies at view size.
        fullSizeBitmap = Bitmap.createBitmap(currentImage);
        Utils.bitmapToMat(currentImage, image);
        // Drops alpha because watershed needs a three-channel 8-bit image.
        Imgproc.cvtColor(image, image, Imgproc.COLOR_RGBA2RGB);
        showBitmap = Bitmap.createBitmap(currentImage);
        preprocessed = new Mat();
        Imgproc.cvtColor(image, preprocessed, Imgproc.COLOR_RGB2GRAY);
        Mat kernel = Mat.ones(5, 5, CvType.CV_8U);
        // Otsu chooses the threshold level itself, so the 0 passed here is ignored.
        Imgproc.threshold(preprocessed, preprocessed, 0, 255, Imgproc.THRESH_OTSU);
        // Opening with the 5x5 kernel removes small specks before contours are taken from
        // preprocessed.
        Imgproc.morphologyEx(preprocessed, preprocessed, Imgproc.MORPH_OPEN, kernel);
        Imgproc.dilate(kernel, preprocessed, Mat.ones(3, 3, CvType.CV_8UC1),
                new Point(-1, -1), 5);
        kernel.release();
        // All zeros means every pixel is unknown until strokes are painted.
        markers = new Mat(image.size(), CvType.CV_32S);
        markers.setTo(Scalar.all(0));
        markersVisual = new Mat(image.size(), CvType.CV_8UC4);
        markersVisual.setTo(new Scalar(0, 0, 0, 10));
        showImage(image);
    }

    /**
     * res must match showBitmap's size for matToBitmap, and an empty res changes nothing.
     * fullSizeBitmap ends up blank with its previous size and config.
     */
    public void showImage(Mat res) {
        if (!res.empty()) {
            System.gc();
            Utils.matToBitmap(res, showBitmap);
            invalidate();
            System.gc();
            System.runFinalization();


            Bitmap preResultingImage = Bitmap.createBitmap(fullSizeBitmap, 0, 0, fullSizeBitmap.getWidth(),
                    fullSizeBitmap.getHeight());
            preResultingImage = Bitmap.createScaledBitmap(preResultingImage, preResultingImage.getWidth(),
                    preResultingImage.getHeight(), true);
            fullSizeBitmap = Bitmap.createScaledBitmap(preResultingImage, preResultingImage.getWidth(),
                    preResultingImage.getHeight(), true);
            fullSizeBitmap = Bitmap.createBitmap(fullSizeBitmap.getWidth(), fullSizeBitmap.getHeight(),
                    preResultingImage.getConfig());
        }

    }


    /**
     * 0 disables painting, 1 is background, 4 is erase, and any other value is foreground.
     */
    public void setCurrentMode(int currentMode) {
        cur_marker = currentMode;
    }

    public int getCurrentMode() {
        return cur_marker;
    }

    /**
     * Starts the full-image task with the current bitmaps, the crop progress layout and
     * subjectMaxDims (512).
     */
    public void proceedFullImage() {
        SubjectAsynFullImage subjectAsynCropper = new SubjectAsynFullImage(settedFullBitmapFromUp,
                fullImagePath, fullSizeBitmap, showBitmap, activity.findViewById(R.id.cropProgressLayout));
        subjectAsynCropper.execute(mContext, subjectMaxDims);
    }

    public int saveFg() {
        // fgMask is empty until runWaterShed has run, so -1 means there is no segmentation yet.
        if (!fgMask.empty()) {
            final Mat finalim = new Mat();
            fgMask.copyTo(finalim);
            // Find first a general rect so we can proceed with a smooth erode and dilate with general blur
            int sizeErode = 3;
            int sizeMed = 11;
            Bitmap thresholdBitmap = Bitmap.createBitmap(showBitmap);
            Utils.matToBitmap(fgMask, thresholdBitmap);
            BitmapCropper bitmapCropper = BitmapCropper.getBitmapCropper();
            // The mask's bounding box size decides how strongly its edges are smoothed.
            int[] imageDims = bitmapCropper.getMatBoundingBox(thresholdBitmap);
            thresholdBitmap.recycle();
            int maxImageDims;

            // Takes the larger side; equal sides fall to the last branch with the same value.
            if (imageDims[0] > imageDims[1])
                maxImageDims = imageDims[0];
            else if (imageDims[1] > imageDims[0])
                maxImageDims = imageDims[1];
            else
                maxImageDims = imageDims[0];
            // Example: a 700-pixel subject gets median 7 and erode 5; a 400-pixel one gets median
            // 11 and erode 3; at 300 or less no smoothing is applied.
            if (maxImageDims > 650) {
                sizeErode = 5;
                sizeMed = 7;
            }
            if (maxImageDims > 300) {
                Imgproc.medianBlur(finalim, finalim, sizeMed);
            }
            // fgMask has three channels from runWaterShed, and findContours needs a single
            // channel.
            Imgproc.cvtColor(finalim, finalim, Imgproc.COLOR_RGB2GRAY);
            if (maxImageDims > 300) {
                // smooth and refine the mask borders
                Imgproc.blur(finalim, finalim, new Size(sizeErode, sizeErode));
                Mat element3 = Imgproc.getStructuringElement(Imgproc.CV_SHAPE_RECT, new Size(sizeErode, sizeErode));
                Imgproc.erode(finalim, finalim, element3);
                element3 = Imgproc.getStructuringElement(Imgproc.CV_SHAPE_RECT, new Size(1, 1));
                Imgproc.dilate(finalim, finalim, element3);
            }
            List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
            MatOfInt4 hierarchy = new MatOfInt4();

            Imgproc.findContours(finalim,
                    contours,
                    hierarchy,
                    Imgproc.RETR_LIST,
                    Imgproc.CHAIN_APPROX_SIMPLE);
            // No outline left after smoothing means no subject, reported as -1.
            if (contours.isEmpty()) {
                return -1;
            }
            // Drawing each outline at 255 closes edge gaps before a second pass finds the final
            // contours.
            for (int i = 0; i < contours.size(); i++) {
                Imgproc.drawContours(finalim, contours, i,
                        Scalar.all(255));

            }
            List<MatOfPoint> contours2 = new ArrayList<MatOfPoint>();
            MatOfInt4 hierarchy2 = new MatOfInt4();
            Imgproc.findContours(finalim,
                    contours2,
                    hierarchy2,
                    Imgproc.RETR_LIST,
                    Imgproc.CHAIN_APPROX_SIMPLE);
            if (contours2.isEmpty()) {
                return -1;
            }
            for (int i = 0; i < contours2.size(); i++) {
                Imgproc.drawContours(finalim, contours2, i,
                        Scalar.all(255));

            }
            finalim.release();
            // Only contours2 reaches the cropper, together with a scaled copy of fullSizeBitmap
            // and the image Mat. Returning 0 means the task was started, not that it finished.
            SubjectAsynCropper cropper = new SubjectAsynCropper(settedFullBitmapFromUp,
                    fullImagePath, fullSizeBitmap, showBitmap, activity.findViewById(R.id.cropProgressLayout));
            cropper.execute(mContext, maxBitmapDims, subjectMaxDims, contours2,
                    Bitmap.createScaledBitmap(fullSizeBitmap, fullSizeBitmap.getWidth(),
                            fullSizeBitmap.getHeight(), true), image);
            return 0;
        } else return -1;
    }

    /**
     * Example: width 20 at scaleFactor 2 gives 10 image pixels. Call setScaleFactor first, since
     * the width is not recomputed when the scale changes.
     */
    public void setThickness(int thickness) {
        this.thickness = (int) (thickness / scaleFactor);
    }

    public void setEraseThickness(int eraseThickness) {
        this.eraseThickness = (int) (eraseThickness / scaleFactor);
    }

    public void setFabHideAnimation(FabHideAnimation fabHideAnimation) {
        this.fabHideAnimation = fabHideAnimation;
    }

    public void setForegroundThickness(int foregroundThickness) {
        this.foregroundThickness = (int) (foregroundThickness / scaleFactor);
    }

    /**
     * These are subtracted from every touch position in onTouchEvent.
     */
    public void setOffsets(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public void setScaleFactor(float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    private void animateUpperViews() {

        // Waits one second, then starts the stored intent with a slide transition.
        CountDownTimer timer = new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                mContext.startActivity(intent);

                activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        };
        timer.start();
    }

    /**
     * Restores the snapshot saved by setFullSizeBitmap. It needs that call first, otherwise
     * previewLoadedFullSizeBitmap is null.
     */
    public void resetFullBitmap() {
        this.fullSizeBitmap = Bitmap.createScaledBitmap(previewLoadedFullSizeBitmap, previewLoadedFullSizeBitmap.getWidth(),
                previewLoadedFullSizeBitmap.getHeight(), true);
    }

    public void setFullSizeBitmap(Bitmap fullSizeBitmap) {
        // The flag tells both asynchronous tasks that the full bitmap came from outside the view.
        this.settedFullBitmapFromUp = true;
        // Keeps the current bitmap as a snapshot before it is replaced, so resetFullBitmap can
        // bring it back.
        this.previewLoadedFullSizeBitmap = Bitmap.createScaledBitmap(this.fullSizeBitmap, this.fullSizeBitmap.getWidth(),
                this.fullSizeBitmap.getHeight(), true);
        this.fullSizeBitmap = Bitmap.createScaledBitmap(fullSizeBitmap, fullSizeBitmap.getWidth(), fullSizeBitmap.getHeight(), true);
    }
}
