package com.example.federico.stickercreator30.utility

import android.view.View

/**
 * Listener for the splash crop overlay click: hides the frame picker and does nothing else.
 */
internal class GifCropSplashHideListener(
    private val overlayLayout: View,
    private val chooseGifFrameLayout: View,
) : View.OnClickListener {
    override fun onClick(v: View) {
        // The frame picker is hidden through alpha and disabled clicks, not visibility; nothing is
        // recycled here.
        overlayLayout.visibility = View.GONE
        chooseGifFrameLayout.alpha = 0f
        chooseGifFrameLayout.isClickable = false
    }
}
