/*
 * Closes the GIF frame picker on an overlay tap. When a GIF path is set, it crops the frame shown
 * in the preview image and hands it, with the CropFormActivity class, to the callback. The path
 * and the drawable are read from shared Ref holders at tap time.
 */
package com.example.federico.stickercreator30.utility

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import com.example.federico.stickercreator30.CropFormActivity
import com.example.federico.stickercreator30.R
import kotlin.jvm.internal.Ref
import pl.droidsonroids.gif.GifDrawable

/**
 * Listener for the splash crop-form overlay click: hides the frame picker,
 * launches CropFormActivity with the selected frame, and recycles the GIF drawable.
 */
internal class GifCropSplashCropFormListener(
    private val overlayLayout: View,
    private val chooseGifFrameLayout: View,
    private val gifFilePath: Ref.ObjectRef<String?>,
    private val function: (bitmap: Bitmap?, cls: Class<out Activity?>?) -> Unit,
    private val activity: Activity,
    private val gifFromPath: Ref.ObjectRef<GifDrawable?>,
) : View.OnClickListener {
    override fun onClick(v: View) {
        overlayLayout.visibility = View.GONE
        chooseGifFrameLayout.alpha = 0f
        chooseGifFrameLayout.isClickable = false
        // With no downloaded path there is nothing to crop, so only the picker closes.
        if (gifFilePath.element != null) {
            function(
                DialogsUtility.cropGifFrame(
                    activity.findViewById<ImageView>(R.id.chooseFrameImageView),
                    activity,
                ),
                CropFormActivity::class.java,
            )
        }
        // The drawable is recycled after the callback returns, whether or not a crop was launched.
        gifFromPath.element?.recycle()
    }
}
