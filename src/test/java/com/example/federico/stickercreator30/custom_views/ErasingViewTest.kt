/*
 * Checks ErasingView's brush on a solid red 100x100 bitmap. The same horizontal stroke from x 20
 * to x 80 is sent three times as down, move and up events: with no mode set, then in erase mode,
 * then in restore mode.
 */
package com.example.federico.stickercreator30.custom_views

import android.graphics.Bitmap
import android.graphics.Color
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ErasingViewTest {

    /**
     * Only the down event's result is returned; it tells whether the view took the touch.
     */
    private fun stroke(view: ErasingView, y: Float): Boolean {
        val down = view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20f, y, 0))
        view.onTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, 80f, y, 0))
        view.onTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_UP, 80f, y, 0))
        return down
    }

    @Test
    fun eraseClearsTheStrokeAndRestoreBringsItBack() {
        val image = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        image.eraseColor(Color.RED)
        val view = ErasingView(RuntimeEnvironment.getApplication(), image)

        // no brush: the touch is left to the activity and nothing changes
        assertFalse(stroke(view, 50f))
        assertEquals(Color.RED, view.bitmap.getPixel(50, 50))

        // the brush works 30 px above the finger, as EraseActivity sets the offset
        view.mode = true
        view.paintWidth = 10f
        // With offset -30 a finger at y 80 paints at y 50; a width of 10 clears about 5 px either
        // side. So y 54 is cleared at the stroke's start x 20, while y 56 and the finger's own row
        // 80 stay red.
        view.setOffsetY(-30)
        stroke(view, 80f)
        view.setBackgroundPaintColor(Color.BLACK)
        assertEquals(Color.TRANSPARENT, view.bitmap.getPixel(50, 50))
        assertEquals(Color.TRANSPARENT, view.bitmap.getPixel(20, 54))
        assertEquals(Color.RED, view.bitmap.getPixel(50, 56))
        assertEquals(Color.RED, view.bitmap.getPixel(50, 80))

        view.mode = false
        // Restore mode over the same stroke brings back the red pixels that erasing removed.
        view.modeUndo = true
        stroke(view, 80f)
        assertEquals(Color.RED, view.bitmap.getPixel(50, 50))
        assertEquals(Color.RED, view.bitmap.getPixel(20, 54))
    }
}
