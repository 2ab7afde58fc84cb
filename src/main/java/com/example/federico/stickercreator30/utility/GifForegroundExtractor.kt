/*
 * Cuts a subject out of a bitmap with OpenCV grabCut and returns a new opaque bitmap of the same
 * size with the subject on white. `getFrame` copies the input, drops alpha and seeds grabCut with
 * a rectangle inset 1% from each edge. It keeps the pixels labelled probable foreground, then
 * composites them over a white background through a mask of non-white pixels. All native Mats are
 * released and the copy is recycled before returning, while the caller's bitmap is left as is.
 */
package com.example.federico.stickercreator30.utility

import android.graphics.Bitmap
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Scalar
import org.opencv.imgproc.Imgproc

class GifForegroundExtractor{
    fun getFrame(bit: Bitmap): Bitmap {

        // The mutable ARGB_8888 copy gives `bitmapToMat` a 4-channel RGBA Mat and leaves the input
        // bitmap untouched.
        val source = bit.copy(Bitmap.Config.ARGB_8888, true)

        val pt1 = Point()
        val pt2 = Point()

        val img = Mat()
        Utils.bitmapToMat(source , img)

        // grabCut needs an 8-bit 3-channel image.
        Imgproc.cvtColor(img, img, Imgproc.COLOR_RGBA2RGB)


        val rows = img.rows().toDouble()
        val col = img.cols().toDouble()
        // Leave a 1% border around the grabCut rectangle
        val paddingWidth = col/100
        val paddingHeight = rows/100
        // For a 400x300 image, the padding is 4 and 3, so the rect spans (4,3) to (396,297).
        // Pixels outside it start as definite background.
        val rect = Rect(Point(paddingWidth, paddingHeight), Point(col - paddingWidth, rows - paddingHeight))
        val background = Mat(img.size(), CvType.CV_8UC3,
             Scalar(255.0, 255.0, 255.0))
        val mask = Mat()
        val bgModel = Mat()
        val fgModel = Mat()
        val probableForeground = Mat(
            1, 1, CvType.CV_8U, Scalar(Imgproc.GC_PR_FGD.toDouble()))
        val foreground = Mat()

        Imgproc.grabCut(img, mask, rect, bgModel, fgModel, 5, Imgproc.GC_INIT_WITH_RECT)

        // The mask becomes 255 where the label equals `GC_PR_FGD` and 0 elsewhere.
        Core.compare(mask, probableForeground, mask, Core.CMP_EQ)

        val fg = Mat(img.size(), CvType.CV_8UC3, Scalar(255.0,255.0,255.0))

        img.copyTo(fg, mask)

        Imgproc.rectangle(img, pt1, pt2, Scalar(255.0,0.0,0.0,255.0))



        val back = Mat()

        Imgproc.resize(background, back, img.size())

        val trans = Mat(fg.size(), CvType.CV_8UC1, Scalar(255.0, 255.0, 255.0))

        Imgproc.cvtColor(fg, trans, Imgproc.COLOR_BGR2GRAY)

        // Gray 255 maps to 0 and anything up to 254 maps to 255, so `trans` marks the non-white
        // pixels of `fg`.
        Imgproc.threshold(trans, trans, 254.0, 255.0, Imgproc.THRESH_BINARY_INV)

        val black = Mat(1, 1, CvType.CV_8UC3, Scalar(0.0))

        back.copyTo(foreground)

        back.setTo(black, trans)

        // Where `trans` is set, the sum is black plus the subject pixel. Everywhere else,
        // `foreground` keeps the white copied from `back`.
        Core.add(back, fg, foreground, trans)


        val bitmap = Bitmap.createBitmap(foreground.cols(), foreground.rows(), Bitmap.Config.ARGB_8888)



        Utils.matToBitmap(foreground, bitmap)


        mask.release()
        probableForeground.release()
        bgModel.release()
        fgModel.release()
        img.release()
        fg.release()
        background.release()
        back.release()
        trans.release()
        black.release()
        foreground.release()
        source.recycle()



        return bitmap
    }

    /**
     * Removes colour in place while keeping three channels, so later 3-channel calls still accept
     * the Mat.
     */
    private fun preprocessingImage(img : Mat){
        print("Preprocessing Image ---")

        Imgproc.cvtColor(img,img,Imgproc.COLOR_RGB2GRAY)
        Imgproc.cvtColor(img,img,Imgproc.COLOR_GRAY2BGR)

        print("End Preprocessing ---")
    }


}
