/*
 * Prepares the whole image, without contour cutting, as a sticker on a background thread and
 * returns it to the crop screen. doInBackground loads the image if needed, trims transparent
 * margins, then stretches it when both sides are under 512 or resizes it to 512 otherwise;
 * onPostExecute hides the overlay and passes the bitmap to CropActivity.
 */
package com.example.federico.stickercreator30.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import com.example.federico.stickercreator30.CropActivity;

public class SubjectAsynFullImage extends AsyncTask<Object, Integer, Integer> {

    private final boolean settedFullBitmapFromUp;
    private final Uri fullImagePath;
    private Context mContext;
    private View relativeLayout;
    private Bitmap fullSizeBitmap;

    public SubjectAsynFullImage(boolean settedFullBitmapFromUp, Uri fullImagePath, Bitmap fullSizeBitmap, Bitmap showBitmap, View relativeLayout) {
        this.settedFullBitmapFromUp = settedFullBitmapFromUp;
        this.fullImagePath = fullImagePath;
        this.fullSizeBitmap = fullSizeBitmap;
        this.relativeLayout = relativeLayout;
    }

    @Override
    protected Integer doInBackground(Object... objects) {
        // init data
        mContext = (Context) objects[0];
        // Arguments are positional: context first (must be a CropActivity), then the maximum
        // dimension used for stretching.
        final int MAX_ALLOWED_DIMENSION = (int) objects[1];

        // load the full size bitmap if it was not given
        if (!settedFullBitmapFromUp) {
            try {
                fullSizeBitmap = StorageUtils.loadBitmap(mContext, fullImagePath);
            } catch (Exception e) {
                // On failure the callback still runs, receiving whatever bitmap the constructor
                // supplied.
                return -1;
            }
        }

        fullSizeBitmap = BitmapCropper.getBitmapCropper().cropBitmapToBoundingBox(fullSizeBitmap, 0);

        // Images with both sides under 512 are stretched up to the maximum dimension; any larger
        // one is resized with 512 as the limit.
        if (fullSizeBitmap.getWidth() < 512 && fullSizeBitmap.getHeight() < 512) {
            fullSizeBitmap = BitmapStretcherToDims.getBitmapStretcher().stretch(fullSizeBitmap, MAX_ALLOWED_DIMENSION);
        } else
            fullSizeBitmap = BitmapResiser.getBitmapResiser().createResisedBitmap(fullSizeBitmap, 512);

        return 0;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        relativeLayout.setVisibility(View.GONE);
        relativeLayout.setAlpha(0f);
        relativeLayout.setClickable(false);

        ((CropActivity) mContext).reciveFullImageFromAsync(fullSizeBitmap);
    }
}
