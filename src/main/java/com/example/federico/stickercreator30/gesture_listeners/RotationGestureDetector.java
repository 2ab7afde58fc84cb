package com.example.federico.stickercreator30.gesture_listeners;

import android.view.MotionEvent;

/**
 * Follows a two-finger turn. On every move it tells the listener the angle, in degrees and
 * clockwise on screen, between the line through the two fingers now and the same line when the
 * second finger went down.
 */
public class RotationGestureDetector {
    private static final int INVALID_POINTER_ID = -1;

    private int firstPointerId = INVALID_POINTER_ID;
    private int secondPointerId = INVALID_POINTER_ID;
    private double startAngle;
    private float angle;
    private OnRotationGestureListener listener;

    public RotationGestureDetector(OnRotationGestureListener listener) {
        this.listener = listener;
    }

    public float getAngle() {
        return angle;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                firstPointerId = event.getPointerId(event.getActionIndex());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (secondPointerId == INVALID_POINTER_ID) {
                    secondPointerId = event.getPointerId(event.getActionIndex());
                    startAngle = lineAngle(event);
                    angle = 0;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (firstPointerId != INVALID_POINTER_ID && secondPointerId != INVALID_POINTER_ID) {
                    // Kept within -180..180, so a turn across the left-pointing line does not jump by 360.
                    angle = (float) Math.IEEEremainder(lineAngle(event) - startAngle, 360);
                    listener.OnRotation(this);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // A lifted first finger leaves the second as the first; the turn ends either way.
                if (event.getPointerId(event.getActionIndex()) == firstPointerId)
                    firstPointerId = secondPointerId;
                secondPointerId = INVALID_POINTER_ID;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                firstPointerId = INVALID_POINTER_ID;
                secondPointerId = INVALID_POINTER_ID;
                break;
        }
        return true;
    }

    private double lineAngle(MotionEvent event) {
        int first = event.findPointerIndex(firstPointerId);
        int second = event.findPointerIndex(secondPointerId);
        return Math.toDegrees(Math.atan2(event.getY(second) - event.getY(first), event.getX(second) - event.getX(first)));
    }

    public interface OnRotationGestureListener {
        void OnRotation(RotationGestureDetector rotationDetector);
    }
}
