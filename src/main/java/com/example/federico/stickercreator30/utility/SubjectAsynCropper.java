/*
 * Cuts the user-selected contours out of the full-size image on a background thread and returns a
 * sticker with a transparent background to the crop screen. Contours are traced on the displayed
 * bitmap, so doInBackground scales each point to full-size coordinates, fills the outline on a
 * blank bitmap and paints the original through it. The result is trimmed to its opaque bounds,
 * then shrunk if too large or padded onto a canvas if small. onPostExecute hides the loading
 * overlay and hands the status code, sticker, displayed bitmap and Mat to the CropActivity passed
 * as context.
 */
package com.example.federico.stickercreator30.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.example.federico.stickercreator30.CropActivity;

import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;

public class SubjectAsynCropper extends AsyncTask<Object, Integer, Integer> {

    private final boolean settedFullBitmapFromUp;
    private final Uri fullImagePath;
    private Context mContext;
    private Bitmap fullSizeBitmap;
    private Bitmap showBitmap;
    private View relativeLayout;
    private Mat image;
    private Bitmap bmp;

    public SubjectAsynCropper(boolean settedFullBitmapFromUp, Uri fullImagePath, Bitmap fullSizeBitmap, Bitmap showBitmap, View relativeLayout) {
        this.settedFullBitmapFromUp = settedFullBitmapFromUp;
        this.fullImagePath = fullImagePath;
        this.fullSizeBitmap = fullSizeBitmap;
        this.showBitmap = showBitmap;
        this.relativeLayout = relativeLayout;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected Integer doInBackground(Object... objects) {
        // init data
        publishProgress(5);
        // Execute arguments are positional: context (must be a CropActivity for onPostExecute),
        // erode count, maximum side length, contours, preview bitmap, Mat.
        mContext = (Context) objects[0];
        final int NUMBER_OF_ERODE_ITERATION = (int) objects[1];
        final int MAX_ALLOWED_DIMENSION = (int) objects[2];
        final List<MatOfPoint> selectedContours = (List<MatOfPoint>) objects[3];
        Bitmap previewBitmap = (Bitmap) objects[4];
        image = (Mat) objects[5];

        // load the full size bitmap if it was not given
        publishProgress(10);
        // A load failure ends the task with -4, and bmp stays null in the callback.
        if (!settedFullBitmapFromUp) {
            try {
                fullSizeBitmap = StorageUtils.loadBitmap(mContext, fullImagePath);
            } catch (Exception e) {
                return -4;
            }
        }

        publishProgress(20);

        publishProgress(30);

        // get scaling factor
        final float scaleX = fullSizeBitmap.getWidth() / (float) showBitmap.getWidth();
        // Contour points are in displayed-bitmap coordinates; for a 2000x1500 full image shown at
        // 500x375 both factors are 4.0, so point (100,50) maps to (400,200).
        final float scaleY = fullSizeBitmap.getHeight() / (float) showBitmap.getHeight();

        // calculate and set the new path vertex for the fullSizeBitmap
        final Path path = new Path();
        // All contours go into one Path, so the mask is their union; each contour needs at least
        // one point because its first point starts and closes the outline.
        for (int i = 0; i < selectedContours.size(); i++) {
            final List<Point> pts = selectedContours.get(i).toList();

            path.moveTo((float) (pts.get(0).x) * scaleX, (float) (pts.get(0).y) * scaleY);
            // Each step uses point j as control and j+1 as end, so with four points the curves run
            // p0 to p2 via p1, then to p3 via p2, smoothing the polygon.
            for (int j = 1; j < pts.size() - 1; j++) {
                path.quadTo((float) pts.get(j).x * scaleX, (float) (pts.get(j).y) * scaleY,
                        (float) (pts.get(j + 1).x) * scaleX, (float) (pts.get(j + 1).y) * scaleY);
            }

            // close the current contour back to its first point
            path.lineTo((float) (pts.get(0).x) * scaleX, (float) (pts.get(0).y) * scaleY);
        }
        path.close();

        // copy the full size bitmap with alpha enabled
        fullSizeBitmap.setHasAlpha(true);

        publishProgress(40);

        final Bitmap bitmap = fullSizeBitmap;
        // Copies the full image so the original pixels survive after fullSizeBitmap is replaced by
        // the blank mask bitmap below.
        Bitmap outputBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                fullSizeBitmap.getWidth(), fullSizeBitmap.getHeight());

        publishProgress(50);

        // prepare to clip original bitmap
        publishProgress(60);

        // A fresh, fully transparent bitmap of the same size and config acts as the mask canvas.
        fullSizeBitmap = Bitmap.createBitmap(fullSizeBitmap.getWidth(),
                fullSizeBitmap.getHeight(), outputBitmap.getConfig());

        publishProgress(85);

        final Canvas canvas = new Canvas(fullSizeBitmap);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        // Fills the outline opaque; everything outside it stays transparent.
        canvas.drawPath(path, paint);

        // SRC_IN keeps the image only where the mask is opaque, leaving the cut-out subject on a
        // transparent background.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(outputBitmap, 0f, 0f, paint);

        // crop current bitmap
        publishProgress(97);
        // Trims transparent margins so the sticker starts at the subject's bounding box.
        bmp = BitmapCropper.getBitmapCropper().cropBitmapToBoundingBox(fullSizeBitmap, 0);

        // resize image if is too big
        if (bmp.getWidth() > MAX_ALLOWED_DIMENSION || bmp.getHeight() > MAX_ALLOWED_DIMENSION) {
            // Either side above the limit triggers a resize, with the limit passed to the resizer.
            bmp = BitmapResiser.getBitmapResiser().createResisedBitmap(bmp, MAX_ALLOWED_DIMENSION);
            Log.d("asyncLog", "resizing");
        }

        // center a small image on a larger canvas
        if (bmp.getHeight() < MAX_ALLOWED_DIMENSION && bmp.getWidth() < MAX_ALLOWED_DIMENSION) {
            // Only when both sides are under the limit is the subject placed on a padded canvas.
            Log.d("asyncLog", "will strech");

            // The canvas is 512 on the longer side and the shorter side plus 40; a square image
            // gets 512x512.
            int newCanvasWidth = 512;
            int newCanvasHeight = 512;

            if (bmp.getWidth() < bmp.getHeight()) {
                newCanvasWidth = bmp.getWidth() + 40;
            }
            if (bmp.getHeight() < bmp.getWidth()) {
                newCanvasHeight = bmp.getHeight() + 40;
            }

            final Paint paint2 = new Paint();
            paint2.setAntiAlias(true);
            paint2.setFilterBitmap(true);
            paint2.setDither(true);

            Bitmap newCenteredOndraw = Bitmap.createBitmap(newCanvasWidth, newCanvasHeight, bmp.getConfig());
            Canvas canvas1 = new Canvas(newCenteredOndraw);

            // For a 200x300 image the canvas is 240x512 and the image is drawn at (20,106),
            // centred with integer division.
            canvas1.drawBitmap(bmp, newCanvasWidth / 2 - bmp.getWidth() / 2, newCanvasHeight / 2 - bmp.getHeight() / 2, paint2);

            bmp = Bitmap.createBitmap(newCenteredOndraw, 0, 0, newCenteredOndraw.getWidth(), newCenteredOndraw.getHeight());

            // -3 marks a padded result, 0 a result that was not padded.
            return -3;
        } else
            return 0;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        // Hides and disables the loading overlay before handing the result back, whatever code was
        // returned.
        relativeLayout.setVisibility(View.GONE);
        relativeLayout.setAlpha(0f);
        relativeLayout.setClickable(false);

        ((CropActivity) mContext).reciveResultFromAsync(integer, bmp ,showBitmap, image);
    }
}
