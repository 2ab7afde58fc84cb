/*
 * Closes the image-source chooser on a tap. The overlay and the chooser leave the view, and the
 * GIF frame picker is faded out and made unclickable.
 */
package com.example.federico.stickercreator30.utility

import android.view.View

/**
 * Listener for dismissing the image-source chooser overlay.
 */
internal class ImageSourceDismissListener(
    private val overlayLayout: View,
    private val chooseSourceLayout: View,
    private val chooseGifFrameLayout: View,
) : View.OnClickListener {
    override fun onClick(v: View) {
        overlayLayout.visibility = View.GONE
        chooseSourceLayout.visibility = View.GONE
        chooseGifFrameLayout.alpha = 0f
        chooseGifFrameLayout.isClickable = false
    }
}
