/*
 * Finds the rectangle that holds a bitmap's visible content by scanning its pixels from each of
 * the four sides, then either cuts the bitmap to that rectangle or reports only its width and
 * height. Both methods copy the pixels into one flat row-major array, find a top, left, bottom and
 * right margin in separate scans, shrink each nonzero margin by one pixel, and derive the size
 * from what is left. The first method counts any pixel with nonzero alpha as content; the second
 * counts any pixel that is not exactly opaque black.
 */
package com.example.federico.stickercreator30.utility

import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log

class BitmapCropper {
    companion object {
        private var bitmapCropper: BitmapCropper? = null
        private fun setBitmapCropper (newCropper: BitmapCropper) {
            bitmapCropper = newCropper
        }
        /**
         * Creates the shared instance on the first call and returns that same instance on later
         * calls.
         */
        fun getBitmapCropper(): BitmapCropper? {
            if (bitmapCropper == null) {
                bitmapCropper = BitmapCropper()
            }
            return bitmapCropper
        }
    }
    /**
     * Returns a new bitmap cut to the content box; if no pixel has any alpha, every margin stays 0
     * and the crop covers the whole bitmap.
     */
    fun cropBitmapToBoundingBox (picToCrop: Bitmap): Bitmap {
        var marginTop = 0
        var marginLeft = 0
        var marginBottom = 0
        var marginRight = 0
        val pixels = IntArray(picToCrop.width * picToCrop.height)

        // Index i in pixels is row i / width and column i % width, which all four scans below rely
        // on.
        picToCrop.getPixels(pixels, 0, picToCrop.width, 0, 0, picToCrop.width, picToCrop.height)

        var y = 0
        while (y < pixels.size) {
            // Alpha is the top byte of the packed ARGB int.
            val alpha = pixels[y] shr 24 and 255
            if (alpha > 0) {
                // Scanning row by row, the first content pixel gives the top row; e.g. width 100
                // and index 250 give marginTop 2.
                marginTop = y / picToCrop.width
                break
            }
            ++y
        }
        var x = 0
        columns@ while (x < picToCrop.width) {
            // Column-major scan: start at the top of column x and step down one row at a time by
            // adding width, so the first hit lies in the leftmost column that holds content.
            y = x
            while (y < pixels.size) {
                val alpha = pixels[y] shr 24 and 255
                if (alpha > 0) {
                    marginLeft = y % picToCrop.width
                    break@columns
                }
                y += picToCrop.width
            }
            ++x
        }
        y = pixels.size - 1
        while (y >= 0) {
            val alpha = pixels[y] shr 24 and 255
            if (alpha > 0) {
                // Counts from the end of the array; for a hit at index y this integer division
                // counts the rows below it, e.g. width 100, size 10000 and y 9700 give 3.
                marginBottom = (pixels.size - y) / picToCrop.width
                break
            }
            --y
        }
        // walk the columns backwards starting from the last pixel
        x = pixels.size - 1
        // Each x starts a bottom-up walk of one column, so the first hit lies in the rightmost
        // column with content; e.g. width 100 and a hit in column 96 give marginRight 4.
        columnsFromEnd@ while (x >= 0) {
            y = x
            while (y >= 0) {
                val alpha = pixels[y] shr 24 and 255
                if (alpha > 0) {
                    marginRight = picToCrop.width - y % picToCrop.width
                    break@columnsFromEnd
                }
                y -= picToCrop.width
            }
            --x
        }
        // Each nonzero margin is reduced by one so the crop keeps one extra pixel row or column on
        // that side; e.g. marginTop 2 becomes 1.
        if (marginBottom > 0) {
            --marginBottom
        }
        if (marginTop > 0) {
            --marginTop
        }
        if (marginLeft > 0) {
            --marginLeft
        }
        if (marginRight > 0) {
            --marginRight
        }
        val realDimsW = picToCrop.width - marginLeft - marginRight
        val realDimsH = picToCrop.height - marginTop - marginBottom
        Log.d("bitmapCropper", "original dims " + picToCrop.width + " x " + picToCrop.height)
        Log.d("bitmapCropper", "cropped dims $realDimsW x $realDimsH")
        Log.d("bitmapCropper", "cropped margins $marginLeft - $marginTop - $marginRight - $marginBottom")
        // createBitmap takes x, y, width and height, so the left and top margins are the origin
        // and the other two are subtracted from the size.
        return Bitmap.createBitmap(picToCrop, marginLeft, marginTop, picToCrop.width - marginLeft - marginRight, picToCrop.height - marginTop - marginBottom)
    }
    // get mat dimentions without the opaque black pixels on its borders
    fun getMatBoundingBox (picToCrop: Bitmap): IntArray {
        // Same four scans as above, but content is any pixel whose ARGB value differs from
        // Color.BLACK, so transparent pixels count as content too.
        var marginTop = 0
        var marginLeft = 0
        var marginBottom = 0
        var marginRight = 0
        val pixels = IntArray(picToCrop.width * picToCrop.height)

        picToCrop.getPixels(pixels, 0, picToCrop.width, 0, 0, picToCrop.width, picToCrop.height)
        var y = 0
        while (y < pixels.size) {
            if (pixels[y] != Color.BLACK) {
                marginTop = y / picToCrop.width
                break
            }
            ++y
        }
        var x = 0
        columns@ while (x < picToCrop.width) {
            y = x
            while (y < pixels.size) {
                if (pixels[y] != Color.BLACK) {
                    marginLeft = y % picToCrop.width
                    break@columns
                }
                y += picToCrop.width
            }
            ++x
        }
        y = pixels.size - 1
        while (y >= 0) {
            if (pixels[y] != Color.BLACK) {
                marginBottom = (pixels.size - y) / picToCrop.width
                break
            }
            --y
        }
        // walk the columns backwards starting from the last pixel
        x = pixels.size - 1
        columnsFromEnd@ while (x >= 0) {
            y = x
            while (y >= 0) {
                if (pixels[y] != Color.BLACK) {
                    marginRight = picToCrop.width - y % picToCrop.width
                    break@columnsFromEnd
                }
                y -= picToCrop.width
            }
            --x
        }
        if (marginBottom > 0) {
            --marginBottom
        }
        if (marginTop > 0) {
            --marginTop
        }
        if (marginLeft > 0) {
            --marginLeft
        }
        if (marginRight > 0) {
            --marginRight
        }

        // Only the size is returned, as {width, height}; the margins themselves are not.
        return intArrayOf(picToCrop.width - marginLeft - marginRight, picToCrop.height - marginTop - marginBottom)
    }

}
