package com.example.federico.stickercreator30.custom_views

import android.graphics.Bitmap
import android.graphics.Color
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EmojingViewTest {

    private fun touch(view: EmojingView, action: Int, x: Float, y: Float) =
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    private fun tapChooses(view: EmojingView, x: Float, y: Float): Boolean {
        touch(view, MotionEvent.ACTION_DOWN, x, y)
        touch(view, MotionEvent.ACTION_UP, x, y)
        return view.isChoosen
    }

    @Test
    fun overlayIsMovedScaledRotatedAndMirroredWhereItWasDropped() {
        val view = EmojingView(RuntimeEnvironment.getApplication(), Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888))
        // 100x50, red left half and blue right half
        val emoji = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)
        emoji.eraseColor(Color.BLUE)
        for (x in 0 until 50) for (y in 0 until 50) emoji.setPixel(x, y, Color.RED)

        // added in the middle at half the sticker's size: 200x100 around (200, 200)
        view.overlayBitmap = emoji
        assertTrue(view.isChoosen)

        // dragged 50 px right, the way EmojiActivity hands on a one-finger touch
        touch(view, MotionEvent.ACTION_DOWN, 200f, 200f)
        touch(view, MotionEvent.ACTION_MOVE, 250f, 200f)
        assertTrue(view.checkEmojisMoved())
        touch(view, MotionEvent.ACTION_UP, 250f, 200f)

        // a pinch of 1.5 and a quarter turn, then the gesture ends: 150x300 around (250, 200)
        view.scaleCurrent(1.5f)
        view.rotateCurrent(90f)
        view.resetEmojiScale()
        view.mirrorBitmap()

        assertFalse(tapChooses(view, 20f, 20f))
        assertTrue(tapChooses(view, 250f, 60f))
        assertFalse(tapChooses(view, 340f, 200f))
        assertTrue(tapChooses(view, 320f, 340f))
        assertEquals(Color.BLUE, view.overlayBitmap.getPixel(0, 0))
        assertEquals(Color.RED, view.overlayBitmap.getPixel(99, 49))

        // a second gesture starts from the committed scale; the copy lands 30 px on
        view.scaleCurrent(1f)
        view.duplicateEmoji()
        assertTrue(tapChooses(view, 350f, 370f))
        view.deleteEmoji()
        assertFalse(view.isChoosen)
        assertFalse(tapChooses(view, 350f, 370f))
        assertTrue(tapChooses(view, 250f, 200f))
        assertEquals(400, view.getBitmap().width)
    }

    @Test
    fun framesExportWithTheirOwnTransforms() {
        val view = AdjustFramesView(RuntimeEnvironment.getApplication(), Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888))
        val first = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)
        val second = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)
        view.setOverlayBitmap(first)
        view.setOverlayBitmap(second)
        // as FinalizeAnimatedActivity: the view sits at (10, 20) in the touch layout
        view.setOffsets(10f, 20f)

        view.setCurrentSelected(1)
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 110f, 120f, 0))
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 140f, 110f, 0))
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 140f, 110f, 0))
        view.scaleCurrent(0.5f)
        view.rotateCurrent(45f)
        view.resetEmojiScale()
        view.setCurrentSelected(0)
        view.rotateCurrent(-10f)

        val frames = ArrayList(view.bitmapsCoordinates)
        assertEquals(2, frames.size)
        assertTrue(frames[0].bitmap === first)
        assertEquals(listOf(0f, 0f, 1f, -10f), listOf(frames[0].x, frames[0].y, frames[0].scale, frames[0].rotation))
        // the 256 px frame was scaled to fill the sticker (2) and centred (128, 128)
        assertTrue(frames[1].bitmap === second)
        assertEquals(listOf(158f, 118f, 1f, 45f), listOf(frames[1].x, frames[1].y, frames[1].scale, frames[1].rotation))
    }
}
