package com.example.federico.stickercreator30.custom_views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.example.federico.stickercreator30.R;
import com.example.federico.stickercreator30.models.FrameModel;

import java.util.ArrayList;

/**
 * Shows the sticker with overlays (emoji, images, text) on it. Each new overlay goes to the
 * middle and is chosen; a touch chooses the top overlay under it and dragging moves it, while
 * scale and rotation follow the current two-finger gesture. getBitmap draws the overlays on the
 * sticker with the same transform as onDraw.
 */
public class EmojingView extends View {
    protected ArrayList<FrameModel> overlays = new ArrayList<>();
    /**
     * Index of the chosen overlay, -1 when none is.
     */
    protected int current = -1;
    /**
     * Share of the sticker that a new overlay fills on its longer side.
     */
    protected float addedOverlaySize = 0.5f;
    private Bitmap mBitmap;
    protected Paint bitmapPaint;
    private Paint borderPaint;
    private Matrix matrix = new Matrix();

    private float offsetX = 0;
    private float offsetY = 0;
    private float previousX;
    private float previousY;
    /**
     * Scale and rotation of the chosen overlay when the current gesture began.
     */
    private float previewScale = 1f;
    private float previewRotation = 0f;
    private boolean emojisMoved = false;

    public EmojingView(Context c, Bitmap base) {
        super(c);
        mBitmap = base;
        bitmapPaint = new Paint(Paint.DITHER_FLAG);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setAntiAlias(true);

        borderPaint = new Paint();
        borderPaint.setColor(ContextCompat.getColor(c, R.color.colorAccent));
        borderPaint.setStrokeWidth(5.0f);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setPathEffect(new DashPathEffect(new float[]{10.0f, 20.0f}, 0.0f));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The sticker fills the view; overlays are placed in view pixels.
        mBitmap = Bitmap.createScaledBitmap(mBitmap, w, h, true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(mBitmap, 0, 0, bitmapPaint);
        drawOverlays(canvas);
        if (current != -1) {
            FrameModel overlay = overlays.get(current);
            canvas.save();
            canvas.concat(overlayMatrix(overlay));
            canvas.drawRect(0, 0, overlay.getBitmap().getWidth(), overlay.getBitmap().getHeight(), borderPaint);
            canvas.restore();
        }
    }

    protected void drawOverlays(Canvas canvas) {
        for (FrameModel overlay : overlays)
            canvas.drawBitmap(overlay.getBitmap(), overlayMatrix(overlay), bitmapPaint);
    }

    /**
     * Rotation, then scale, about the overlay's centre, then the move to its place: the transform
     * FinalizeAnimatedActivity exports frames with.
     */
    protected Matrix overlayMatrix(FrameModel overlay) {
        matrix.reset();
        matrix.postRotate(overlay.getRotation(), overlay.getBitmap().getWidth() / 2, overlay.getBitmap().getHeight() / 2);
        matrix.postScale(overlay.getScale(), overlay.getScale(), overlay.getBitmap().getWidth() / 2, overlay.getBitmap().getHeight() / 2);
        matrix.postTranslate(overlay.getX(), overlay.getY());
        return matrix;
    }

    /**
     * The top overlay under the point, or -1.
     */
    protected int overlayAt(float x, float y) {
        for (int i = overlays.size() - 1; i >= 0; i--) {
            Matrix inverse = new Matrix();
            overlayMatrix(overlays.get(i)).invert(inverse);
            float[] point = {x, y};
            inverse.mapPoints(point);
            Bitmap bitmap = overlays.get(i).getBitmap();
            if (point[0] >= 0 && point[0] < bitmap.getWidth() && point[1] >= 0 && point[1] < bitmap.getHeight())
                return i;
        }
        return -1;
    }

    protected void choose(int index) {
        current = index;
        if (current != -1) {
            previewScale = overlays.get(current).getScale();
            previewRotation = overlays.get(current).getRotation();
        }
        invalidate();
    }

    /**
     * A new overlay, centred on the sticker and scaled so that its longer side fills
     * addedOverlaySize of it.
     */
    protected FrameModel placeOverlay(Bitmap bitmap) {
        float scale = addedOverlaySize * Math.min((float) mBitmap.getWidth() / bitmap.getWidth(), (float) mBitmap.getHeight() / bitmap.getHeight());
        return new FrameModel(bitmap, mBitmap.getWidth() / 2f - bitmap.getWidth() / 2, mBitmap.getHeight() / 2f - bitmap.getHeight() / 2, scale, 0f);
    }

    public Bitmap getOverlayBitmap() {
        return current == -1 ? null : overlays.get(current).getBitmap();
    }

    public void setOverlayBitmap(Bitmap bitmap) {
        overlays.add(placeOverlay(bitmap));
        choose(overlays.size() - 1);
    }

    public boolean isChoosen() {
        return current != -1;
    }

    /**
     * Offsets of this view in the coordinates of the touches it is given.
     */
    public void setOffsets(float x, float y) {
        offsetX = x;
        offsetY = y;
    }

    /**
     * The factor is relative to the scale the overlay had when the gesture began.
     */
    public void scaleCurrent(float scale) {
        if (current == -1) return;
        overlays.get(current).setScale(previewScale * scale);
        invalidate();
    }

    /**
     * The angle is relative to the rotation the overlay had when the gesture began.
     */
    public void rotateCurrent(float angle) {
        if (current == -1) return;
        overlays.get(current).setRotation(previewRotation + angle);
        invalidate();
    }

    /**
     * Ends a two-finger gesture: the next one starts from the overlay's present scale and
     * rotation.
     */
    public void resetEmojiScale() {
        choose(current);
    }

    /**
     * True once the chosen overlay has been dragged in the current touch.
     */
    public boolean checkEmojisMoved() {
        return emojisMoved;
    }

    public void deleteEmoji() {
        if (current == -1) return;
        overlays.remove(current);
        choose(-1);
    }

    /**
     * Flips the chosen overlay's own pixels left to right, so the export needs no extra step.
     */
    public void mirrorBitmap() {
        if (current == -1) return;
        Bitmap bitmap = overlays.get(current).getBitmap();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] mirrored = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                mirrored[y * w + x] = pixels[y * w + w - 1 - x];
        overlays.get(current).setBitmap(Bitmap.createBitmap(mirrored, w, h, Bitmap.Config.ARGB_8888));
        invalidate();
    }

    /**
     * The copy goes 30 px right and down from the chosen overlay, and is chosen.
     */
    public void duplicateEmoji() {
        if (current == -1) return;
        FrameModel overlay = overlays.get(current);
        overlays.add(new FrameModel(overlay.getBitmap(), overlay.getX() + 30, overlay.getY() + 30, overlay.getScale(), overlay.getRotation()));
        choose(overlays.size() - 1);
    }

    /**
     * The sticker at view size with the overlays on it, without the border of the chosen one.
     */
    public Bitmap getBitmap() {
        Bitmap result = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
        drawOverlays(new Canvas(result));
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX() - offsetX;
        float y = event.getY() - offsetY;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            emojisMoved = false;
            choose(overlayAt(x, y));
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE && current != -1) {
            FrameModel overlay = overlays.get(current);
            overlay.setX(overlay.getX() + x - previousX);
            overlay.setY(overlay.getY() + y - previousY);
            emojisMoved = true;
            invalidate();
        }
        previousX = x;
        previousY = y;
        return true;
    }
}
