package com.example.federico.stickercreator30.gesture_listeners;

import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Pinch listener that scales nothing itself: onScale returns false, so the detector keeps the
 * span of the gesture's start and getScaleFactor() stays relative to it. The callers read the
 * factor and scale their view.
 */
public class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

    public ScaleListener(View view) {
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }
}
