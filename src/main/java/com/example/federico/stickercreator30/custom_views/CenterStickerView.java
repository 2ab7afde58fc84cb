/*
 * Shows a picture fitted to the view with a 30 px margin, lets callers pan and scale it, and draws
 * a dashed frame. onSizeChanged prepares the bitmap, and onDraw applies the scale and then the
 * translation. getBitmap captures the rendered view without the frame, scaled down to at most 512
 * px on its longer side. Pan and scale are plain fields changed by setStickerCoords, setScale and
 * resetSticker, and each of these triggers a redraw.
 */
package com.example.federico.stickercreator30.custom_views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.example.federico.stickercreator30.R;

public class CenterStickerView extends View {
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private Bitmap croppedBitmap;
    private Context mContext;
    private Paint paint;
    private Paint bitmapPaint;
    private boolean drawingBorder = true;
    /**
     * Inset of the dashed frame from each view edge, half of the 30 px bitmap margin.
     */
    private int borderOffsetXY = 15;

    private float x = 0;
    private float y = 0;
    private float scale = 1f;
    /**
     * Scale captured by initPreviewScale; setScale multiplies its factor against this value.
     */
    private float previewScale = 1f;

    /**
     * Limit for the longer side of the exported bitmap.
     */
    private int STANDARD_DIMENTION = 512;


    public CenterStickerView(Context context, Bitmap b) {
        super(context);
        mBitmap = b;
        mContext = context;
        paint = new Paint();
        bitmapPaint = new Paint(Paint.DITHER_FLAG);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setAntiAlias(true);
        paint.setColor(ContextCompat.getColor(context,R.color.colorAccent));
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(new DashPathEffect(new float[]{10,25, 35}, 20));

        paint.setStrokeWidth(10);
        setDrawingCacheEnabled(true);
        setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);

        // Stretches the source to the view size, ignoring its ratio, then makes a mutable
        // ARGB_8888 copy.
        mBitmap = Bitmap.createScaledBitmap(mBitmap, w, h, true);
        mBitmap.setHasAlpha(true);

        Bitmap workingBitmap = Bitmap.createBitmap(mBitmap);
        mBitmap = workingBitmap.copy(Bitmap.Config.ARGB_8888, true);
        mCanvas = new Canvas(mBitmap);
        // Shrinks 60 px on each axis so the 30 px offset in onDraw leaves equal margins. The view
        // must exceed 60 px in each direction, or createScaledBitmap rejects the size.
        mBitmap = Bitmap.createScaledBitmap(mBitmap, mBitmap.getWidth()-60, mBitmap.getHeight()-60, true);


    }

    @Override
    public void onDraw(Canvas canvas){

        Matrix matrix = new Matrix();
        // Scales about the bitmap's own center, then shifts by the pan plus the 30 px margin. At
        // scale 1 with no pan, the bitmap sits 30 px in from the top-left.
        matrix.postScale(scale, scale, mBitmap.getWidth()/2, mBitmap.getHeight()/2);
        matrix.postTranslate(x+30, y+30);

        canvas.drawBitmap(mBitmap, matrix, bitmapPaint);

        if(drawingBorder){
            // The border is not transformed by the matrix. It stays inset 15 px from the view's
            // edges, framing the unscaled bitmap's 30 px margin.
            canvas.drawRect(new Rect(borderOffsetXY, borderOffsetXY, getWidth() - borderOffsetXY, getHeight() - borderOffsetXY), paint );
        }

    }

    public Bitmap getBitmap(){

        // Hiding the frame and invalidating before the cache is built keeps the border out of the
        // capture; the flag is set back afterward.
        drawingBorder = false;
        invalidate();
        buildDrawingCache();

        Bitmap workingBitmap = Bitmap.createBitmap(getDrawingCache());
        Bitmap mutableBitmap = workingBitmap.copy(Bitmap.Config.ARGB_8888, true);

        // Follows the same downscale rule as BitmapResiser.createResisedBitmap with a 512 limit,
        // so a 1080x900 capture becomes 512x426.
        if (mutableBitmap.getWidth() > STANDARD_DIMENTION || mutableBitmap.getHeight() > STANDARD_DIMENTION) {

            if(mutableBitmap.getWidth() > mutableBitmap.getHeight()){

                int imageScale = mutableBitmap.getHeight() * STANDARD_DIMENTION / mutableBitmap.getWidth() ;
                mutableBitmap = Bitmap.createScaledBitmap(mutableBitmap, STANDARD_DIMENTION, imageScale, true);
            } else if(mutableBitmap.getHeight() > mutableBitmap.getWidth()){

                int imageScale = mutableBitmap.getWidth() * STANDARD_DIMENTION / mutableBitmap.getHeight();
                mutableBitmap = Bitmap.createScaledBitmap(mutableBitmap, imageScale, STANDARD_DIMENTION, true);
            } else{
                mutableBitmap = Bitmap.createScaledBitmap(mutableBitmap, STANDARD_DIMENTION, STANDARD_DIMENTION, true);
            }

        }
        drawingBorder = true;

        return  mutableBitmap;

    }

    public void setStickerCoords(float dX, float dY){
        // Deltas are subtracted, so a positive dX moves the sticker left.
        x -= dX;
        y -= dY;
        invalidate();
    }

    public void resetSticker(){
        // previewScale keeps its old value, so initPreviewScale has to run before the next
        // setScale for the reset scale to become the base.
        x = 0f;
        y = 0f;
        scale = 1f;
        invalidate();
    }

    public void initPreviewScale(){
        previewScale = scale;
        Log.d("previewScale", " " + previewScale);
    }
    public void setScale(float scale){
        // The factor applies to the scale captured at initPreviewScale, with a floor of 0.4 and no
        // ceiling. A base of 1.5 and a factor of 0.2 give 0.3, which is raised to 0.4.
        this.scale = (previewScale * scale);

        if(this.scale < .4f){
            this.scale = .4f;
        }

        invalidate();
        Log.d("previewScale", " " + this.scale);


        }
}
