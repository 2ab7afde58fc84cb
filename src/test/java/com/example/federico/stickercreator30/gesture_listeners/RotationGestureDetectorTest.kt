/*
 * Feeds RotationGestureDetector hand-built multi-touch events and records the angle it reports on
 * each listener callback. It checks a quarter turn, that lifting the second finger stops
 * callbacks, and that a new second finger measures from its own starting line, with the result
 * wrapped across the ±180 degree boundary.
 */
package com.example.federico.stickercreator30.gesture_listeners

import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RotationGestureDetectorTest {

    /**
     * Points are x, y pairs; pointer ids follow their order from 0, and the pointer count is half
     * the number of values.
     */
    private fun event(action: Int, vararg points: Float): MotionEvent {
        val count = points.size / 2
        val properties = Array(count) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(count) { MotionEvent.PointerCoords().apply { x = points[2 * it]; y = points[2 * it + 1] } }
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
    }

    /**
     * The pointer index 1 is packed into the action's index bits, marking the second finger.
     */
    private val secondDown = MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
    private val secondUp = MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)

    @Test
    fun angleOfATwoFingerTurn() {
        val angles = ArrayList<Float>()
        val detector = RotationGestureDetector(object : RotationGestureDetector.OnRotationGestureListener {
            override fun OnRotation(rotationDetector: RotationGestureDetector) {
                angles.add(rotationDetector.angle)
            }
        })

        // the second finger goes from the right of the first to below it: a quarter turn clockwise
        detector.onTouchEvent(event(MotionEvent.ACTION_DOWN, 100f, 100f))
        detector.onTouchEvent(event(secondDown, 100f, 100f, 200f, 100f))
        detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 100f, 100f, 100f, 200f))
        // Relative to (100, 100), the line goes from (100, 0) at 0 degrees to (0, 100) at 90
        // degrees, with y growing downward.
        assertEquals(90f, angles.last(), 0.01f)
        detector.onTouchEvent(event(secondUp, 100f, 100f, 100f, 200f))
        detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 120f, 100f))
        // A one-finger move after the second finger lifts adds no angle.
        assertEquals(1, angles.size)

        // a new second finger starts a new turn; crossing the left-pointing line clockwise is
        // about 22 degrees, not -338
        detector.onTouchEvent(event(secondDown, 100f, 100f, 0f, 110f))
        detector.onTouchEvent(event(MotionEvent.ACTION_MOVE, 100f, 100f, 0f, 70f))
        // The line starts at (-100, 10), about 174.29 degrees, and ends at (-100, -30), about
        // -163.30 degrees. The raw difference of -337.59 becomes 22.41 once 360 is added.
        assertEquals(22.41f, angles.last(), 0.01f)
    }
}
