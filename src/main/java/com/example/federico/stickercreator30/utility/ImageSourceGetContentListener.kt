/*
 * Closes the image-source chooser and the GIF frame picker. It then asks the system for any image
 * through a get-content intent, with the result reported under the given request code.
 */
package com.example.federico.stickercreator30.utility

import android.app.Activity
import android.content.Intent
import android.view.View
import com.example.federico.stickercreator30.R

/**
 * Listener for the "get image from gallery" button in the image-source chooser.
 */
internal class ImageSourceGetContentListener(
    private val overlayLayout: View,
    private val chooseSourceLayout: View,
    private val chooseGifFrameLayout: View,
    private val activity: Activity,
    private val requestCode: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        overlayLayout.visibility = View.GONE
        chooseSourceLayout.visibility = View.GONE
        chooseGifFrameLayout.alpha = 0f
        chooseGifFrameLayout.isClickable = false
        val getIntent = Intent(Intent.ACTION_GET_CONTENT)
        getIntent.type = "image/*"
        activity.startActivityForResult(getIntent, requestCode)
        // This is called right after the start, so the new screen enters with these animations.
        activity.overridePendingTransition(R.anim.new_sticker_in, R.anim.none_animation)
    }
}
