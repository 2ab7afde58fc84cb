/*
 * Draws a bitmap inside a dashed outline, rotated and scaled about the bitmap's centre, and can
 * render the same transform into a new bitmap. The bitmap is stretched to the view's size whenever
 * that size changes. Rotation and scale are stored in fields and applied in both onDraw and
 * getBitmap. setCurrentRotation does not trigger a redraw by itself, so the new angle appears on
 * the next invalidate.
 */
package com.example.federico.stickercreator30.custom_views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.example.federico.stickercreator30.R;

/**
 * View to display rotatable bitmap in gui
 */
public class RotationView extends View {
    /**
     * One matrix is shared by drawing and export, and each use resets it before rebuilding.
     */
    private Matrix matrix = new Matrix();
    private float previewScale = 1.0f;
    private float rotation = 0;
    private Bitmap mBitmap;
    private Paint mBitmapPaint;
    private Path borderPath;
    private Paint borderPaint;


    //init rotation view
    public RotationView(Context c,Bitmap imagebitmap) {
        super(c);
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        mBitmapPaint.setFilterBitmap(true);
        mBitmapPaint.setAntiAlias(true);
        setAlpha(0.98f);
        mBitmap=imagebitmap;

        /**
         * init dotted border for sticker preview
         */
        borderPaint = new Paint();
        borderPaint.setColor(ContextCompat.getColor(c,R.color.colorAccent));
        borderPaint.setStrokeWidth(5.0f);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setPathEffect(new DashPathEffect(new float[] {10.0f,20.0f}, 0.0f));

        // The outline follows the bitmap's size at construction. onSizeChanged does not rebuild
        // it.
        borderPath = new Path();
        borderPath.moveTo(0,0);
        borderPath.lineTo(mBitmap.getWidth(),0);
        borderPath.lineTo(mBitmap.getWidth(),mBitmap.getHeight());
        borderPath.lineTo(0,mBitmap.getHeight());
        borderPath.lineTo(0,0);
        borderPath.addPath(new Path(borderPath));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        /**
         * scale bitmap to the view size
         */
        mBitmap=Bitmap.createScaledBitmap(mBitmap,w,h,true);
        mBitmap.setHasAlpha(true);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        /**
         * draw dotted sticker border
         */
        canvas.drawPath(borderPath,borderPaint);

        /**
         * update matrix to change rotation and scale for this view
         */
        matrix.reset();
        // Rotation is applied first, then scale, both about the centre. Integer division rounds
        // odd sizes down. For a 400x400 bitmap at 90 degrees and scale 0.5, it turns about
        // (200,200) and then shrinks to cover 100 to 300 on each axis. postTranslate(0,0) has no
        // effect.
        matrix.postRotate(rotation,mBitmap.getWidth()/2,mBitmap.getHeight()/2);
        matrix.postScale(previewScale,previewScale,mBitmap.getWidth()/2,mBitmap.getHeight()/2);
        matrix.postTranslate(0,0);
        canvas.drawBitmap(mBitmap,matrix,mBitmapPaint);
    }

    /**
     * function to set current rotation for bitmap
     */
    public void setCurrentRotation(float rotation){
        this.rotation = rotation;
    }

    /**
     * function to set scale for bitmap
     */
    public void scaleCurrent(float scale){
        // The scale is applied only if the result stays above 350 px on both axes. For a 700x500
        // bitmap at scale 1, a factor of 0.6 gives 420x300 and is rejected. There is no upper
        // bound. The view redraws either way.
        if(((previewScale*scale)*mBitmap.getWidth())>350 && ((previewScale*scale)*mBitmap.getHeight())>350)
            this.previewScale *= scale;
        invalidate();
    }

    /**
     *get modified bitmap with updated matrix
     * @return returns bitmap modified according to matrix
     */
    public Bitmap getBitmap(){
        // The output has the current bitmap's size and config. Parts rotated past its edges are
        // clipped, and the dashed outline is not included.
        Bitmap backgroundBitmap = Bitmap.createBitmap(mBitmap.getWidth(),mBitmap.getHeight(),mBitmap.getConfig());
        Canvas canvas = new Canvas(backgroundBitmap);
        matrix.reset();
        matrix.postRotate(rotation,mBitmap.getWidth()/2,mBitmap.getHeight()/2);
        matrix.postScale(previewScale,previewScale,mBitmap.getWidth()/2,mBitmap.getHeight()/2);
        matrix.postTranslate(0,0);
        canvas.drawBitmap(mBitmap,matrix,mBitmapPaint);
        return backgroundBitmap;
    }


}
