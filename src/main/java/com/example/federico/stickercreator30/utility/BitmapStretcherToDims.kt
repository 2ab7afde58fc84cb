/*
 * Fits an image's visible content into a box whose longer side is maxDims: it crops transparent
 * borders with BitmapCropper, computes the target size, draws the cropped bitmap scaled and
 * centred on a blank bitmap of that size, and passes the result through BitmapResiser.
 */
package com.example.federico.stickercreator30.utility

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint

import java.math.BigDecimal

class BitmapStretcherToDims {
    companion object {
        private var bitmapStretcher: BitmapStretcherToDims? = null
        private fun setBitmapStretcher (newStretcher: BitmapStretcherToDims) {
            bitmapStretcher = newStretcher
        }
        @JvmStatic
        fun getBitmapStretcher(): BitmapStretcherToDims? {
            if (bitmapStretcher == null) {
                bitmapStretcher = BitmapStretcherToDims()
            }
            return bitmapStretcher
        }
    }

    /**
     * @return un bitmap ridimensionato in modo che sia rispettoso delle proprie dimensioni
     */
    fun stretch (bmpWithNoBorder: Bitmap, maxDims: Int): Bitmap {
        // Cropping first makes the ratio and the centring depend on the visible content only.
        val bitmapWithNoBorderCropped = BitmapCropper.getBitmapCropper()!!.cropBitmapToBoundingBox(bmpWithNoBorder)

        val newImageDimsW: Int
        val newImageDimsH: Int

        // The longer side becomes maxDims and the shorter one keeps the ratio, e.g. a 300x200 crop
        // with maxDims 512 gives 512x341.
        if (bitmapWithNoBorderCropped.width > bitmapWithNoBorderCropped.height) {
            newImageDimsW = maxDims
            newImageDimsH = bitmapWithNoBorderCropped.height * maxDims / bitmapWithNoBorderCropped.width
        } else if (bitmapWithNoBorderCropped.width < bitmapWithNoBorderCropped.height) {
            newImageDimsW = bitmapWithNoBorderCropped.width * maxDims / bitmapWithNoBorderCropped.height
            newImageDimsH = maxDims
        } else {
            newImageDimsW = maxDims
            newImageDimsH = newImageDimsW
        }
        val empetyBmp = Bitmap.createBitmap(newImageDimsW, newImageDimsH, bitmapWithNoBorderCropped.config)

        val canvas = Canvas(empetyBmp)

        // In the 300x200 example scaleH is 341/200 = 1.705 and, because the target is wider than
        // tall, scaleW is 512/300 ≈ 1.7067.
        val scaleH = empetyBmp.height.toFloat() / bitmapWithNoBorderCropped.height
        val scaleW = if (empetyBmp.width > empetyBmp.height)
                          empetyBmp.width.toFloat() / bitmapWithNoBorderCropped.width
                     else scaleH
        val precision = 2
        // The scale is cut to two decimals without rounding up and, above 1, lowered by a further
        // 0.01, so 1.7067 becomes 1.69 and the drawn 507x338 image sits inside the 512x341 target.
        val truncatedScale = BigDecimal(scaleW.toString()).setScale(precision, BigDecimal.ROUND_DOWN)
        var drawScale = truncatedScale.toFloat()
        if (drawScale > 1.0f) {
            drawScale -= 0.01f
        }

        val paint = Paint()
        paint.isFilterBitmap = true
        paint.isDither = true
        paint.isAntiAlias = true
        val matrix = Matrix()

        matrix.postScale(drawScale, drawScale)
        // Centres the scaled image; the halves are integer divisions, so 512/2 - 150*1.69 gives
        // 2.5, truncated to 2.
        matrix.postTranslate((empetyBmp.width / 2 - bitmapWithNoBorderCropped.width / 2 * drawScale).toInt().toFloat(), (empetyBmp.height / 2 - bitmapWithNoBorderCropped.height / 2 * drawScale).toInt().toFloat())
        canvas.drawBitmap(bitmapWithNoBorderCropped, matrix, paint)

        // Neither target side exceeds maxDims, so this call returns the drawn bitmap unchanged.
        return BitmapResiser.getBitmapResizer()!!.createResisedBitmap(empetyBmp, maxDims)
    }
}
