/*
 * Checks that BitmapCropper trims a transparent 100x80 bitmap to its red block, which spans x 20
 * to 49 and y 10 to 69.
 */
package com.example.federico.stickercreator30.utility

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BitmapCropperTest {
    @Test
    fun cropsToTheContentBoundingBox() {
        val bitmap = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888)
        for (x in 20 until 50) for (y in 10 until 70) bitmap.setPixel(x, y, Color.RED)

        val cropped = BitmapCropper.getBitmapCropper()!!.cropBitmapToBoundingBox(bitmap)

        // the content whole, with the one-pixel empty margin the cropper keeps before it
        assertEquals(31, cropped.width)
        assertEquals(62, cropped.height)
        assertEquals(Color.TRANSPARENT, cropped.getPixel(0, 0))
        assertEquals(Color.RED, cropped.getPixel(1, 1))
        assertEquals(Color.RED, cropped.getPixel(30, 60))
    }
}
