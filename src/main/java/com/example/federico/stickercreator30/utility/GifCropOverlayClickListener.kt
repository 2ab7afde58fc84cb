/*
 * Closes the GIF frame picker on an overlay tap. When a GIF path is set, it crops the frame shown
 * in the preview image and passes it to launchCrop. The path and the drawable come as shared Ref
 * holders, so their values at tap time are used.
 */
package com.example.federico.stickercreator30.utility

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import com.example.federico.stickercreator30.R
import kotlin.jvm.internal.Ref
import pl.droidsonroids.gif.GifDrawable

/**
 * Listener for the overlay click: hides the frame picker, launches crop if a file path exists,
 * and recycles the GIF drawable.
 */
internal class GifCropOverlayClickListener(
    private val overlayLayout: View,
    private val chooseGifFrameLayout: View,
    private val gifFilePath: Ref.ObjectRef<String?>,
    private val launchCrop: (reqWidth: Boolean, bitmap: Bitmap?, requiresAds: Boolean?) -> Any,
    private val requestCode: Int,
    private val activity: Activity,
    private val gifFromPath: Ref.ObjectRef<GifDrawable?>,
) : View.OnClickListener {
    override fun onClick(v: View) {
        overlayLayout.visibility = View.GONE
        chooseGifFrameLayout.alpha = 0f
        chooseGifFrameLayout.isClickable = false
        if (gifFilePath.element != null) {
            // The first flag is true only for request code 1, so request code 2 passes false. The
            // last argument is always false.
            launchCrop(
                (this.requestCode == 1),
                DialogsUtility.cropGifFrame(
                    activity.findViewById<ImageView>(R.id.chooseFrameImageView),
                    activity,
                ),
                false,
            )
        }
        // This runs last, after the crop call returns, and it also runs when no path is set.
        gifFromPath.element?.recycle()
    }
}
