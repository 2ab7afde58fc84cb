/*
 * Computes display sizes for an image from the screen width and downsizes bitmaps whose side
 * exceeds a maximum, keeping the aspect ratio with integer arithmetic. getScaledDims only returns
 * numbers, while createResisedBitmap builds the scaled bitmap.
 */
package com.example.federico.stickercreator30.utility

import android.content.Context
import android.graphics.Bitmap
import android.util.Log

class BitmapResiser {
    companion object {
        private var bitmapResizer: BitmapResiser? = null
        private fun setBitmapResizer (newResizer: BitmapResiser) {
            bitmapResizer = newResizer
        }
        /**
         * Lazily creates the single shared instance and returns it.
         */
        fun getBitmapResizer(): BitmapResiser? {
            if (bitmapResizer == null) {
                bitmapResizer = BitmapResiser()
            }
            return bitmapResizer
        }
    }
    /**
     * Landscape images take 7/8 of the screen width, portrait and square ones 4/5, and the height
     * follows the image's ratio; e.g. a 2000x1000 image on a 1080 screen gives 945x472, and
     * 1000x2000 gives 864x1728.
     */
    fun getScaledDims (imageChoosen: Bitmap, context: Context): IntArray {
        val screenDims = ScreenDimentionsReader.getReader(context)!!
        val dims: IntArray
        val screenWidth = screenDims.width
        Log.d("bitmapResizer", "getScaledDims ${imageChoosen.width}x${imageChoosen.height}")
        if (imageChoosen.width > imageChoosen.height) {
            dims = intArrayOf(screenWidth*7/8, (imageChoosen.height * (screenWidth * 7 / 8) / imageChoosen.width))
        } else if (imageChoosen.width < imageChoosen.height) {
            dims = intArrayOf(screenWidth*4/5, (imageChoosen.height * (screenWidth * 4 / 5) / imageChoosen.width))
        } else if (imageChoosen.width == imageChoosen.height) {
            // For a square image on a 1080-wide screen, this gives 864x864.
            dims = intArrayOf(screenWidth*4/5, screenWidth*4/5)
        } else { dims = intArrayOf(0, 0) }
        return dims
    }
    fun createResisedBitmap(mutableBitmap: Bitmap, maxDimension: Int): Bitmap {
        // Only bitmaps with a side above maxDimension are scaled; smaller ones come back as the
        // same object. The longer side becomes maxDimension, e.g. 3000x1500 with 512 gives
        // 512x256.
        if (mutableBitmap.width > maxDimension || mutableBitmap.height > maxDimension) {
            if (mutableBitmap.width > mutableBitmap.height) {
                return Bitmap.createScaledBitmap(mutableBitmap, maxDimension,  mutableBitmap.height* maxDimension /mutableBitmap.width ,true)
            } else if (mutableBitmap.height > mutableBitmap.width){
                return Bitmap.createScaledBitmap(mutableBitmap, mutableBitmap.width * maxDimension /mutableBitmap.height, maxDimension, true)
            } else {
                return Bitmap.createScaledBitmap(mutableBitmap, maxDimension, maxDimension, true)
            }
        }
        return mutableBitmap
    }
}
