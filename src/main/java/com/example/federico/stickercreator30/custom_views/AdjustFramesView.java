package com.example.federico.stickercreator30.custom_views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.example.federico.stickercreator30.models.FrameModel;

import java.util.Collection;

/**
 * EmojingView for the frames of an animated sticker: each frame fills the sticker when added, only
 * the frame chosen with setCurrentSelected shows and moves, and bitmapsCoordinates hands every
 * frame with its own placement to the export.
 */
public class AdjustFramesView extends EmojingView {

    public AdjustFramesView(Context c, Bitmap bitmap) {
        super(c, bitmap);
        addedOverlaySize = 1f;
    }

    /**
     * Appends a frame; the first one is chosen, as the frame seek bar starts on it.
     */
    @Override
    public void setOverlayBitmap(Bitmap bitmap) {
        overlays.add(placeOverlay(bitmap));
        if (current == -1) choose(0);
    }

    /**
     * Ignored until the frame is loaded.
     */
    public void setCurrentSelected(int index) {
        if (index < overlays.size()) choose(index);
    }

    @Override
    protected void drawOverlays(Canvas canvas) {
        if (current != -1)
            canvas.drawBitmap(overlays.get(current).getBitmap(), overlayMatrix(overlays.get(current)), bitmapPaint);
    }

    /**
     * A touch anywhere moves the chosen frame.
     */
    @Override
    protected int overlayAt(float x, float y) {
        return current;
    }

    public Collection<FrameModel> getBitmapsCoordinates() {
        return overlays;
    }
}
