/*
 * Reacts to a GIF picked in the GIPHY dialog. It rewrites the URL, downloads the file off the main
 * thread, decodes it into a GifDrawable and opens the frame picker with a seek bar sized to the
 * frame count. The path and the drawable are stored in the shared Ref holders on callbacks, where
 * the seek-bar and crop listeners read them later. When the file is missing, a generic error
 * Snackbar shows instead.
 */
package com.example.federico.stickercreator30.utility

import android.util.Log
import android.view.View
import android.widget.SeekBar
import com.example.federico.stickercreator30.R
import com.giphy.sdk.core.models.Media
import com.giphy.sdk.ui.GPHContentType
import com.giphy.sdk.ui.views.GiphyDialogFragment
import com.google.android.material.snackbar.Snackbar
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pl.droidsonroids.gif.GifDrawable

/**
 * Listener for the GIF selection dialog (GIPHY): downloads the selected GIF and opens the frame picker.
 */
class ImageSourceGifSelectionListener(
    private val callbacks: ImageSourceCallbacks,
) : GiphyDialogFragment.GifSelectionListener {
    override fun onGifSelected(
        media: Media,
        searchTerm: String?,
        selectedContentType: GPHContentType,
    ) {
        // Swaps the file name giphy.gif, case-sensitively, for 200w.gif, so .../giphy.gif becomes
        // .../200w.gif. Other URLs pass unchanged.
        val gifUrl = media.images.original?.gifUrl
            .toString()
            .replace("giphy.gif", "200w.gif", ignoreCase = false)
        Log.d("gif", "onGifSelected $gifUrl")

        // The coroutine runs on the main dispatcher so the view changes happen on the UI thread.
        // Only the download moves to IO.
        GlobalScope.launch(Dispatchers.Main) {
            callbacks.showLoading(true)
            callbacks.gifFilePath.element =
                withContext(Dispatchers.IO) {
                    //retrieve the file
                    try {
                        GifUtility().downloadImageFromPath(gifUrl, callbacks.activity)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }.toString()
            // The file must exist on disk before GifDrawable decodes it.
            if (callbacks.gifFilePath.element != null && File(callbacks.gifFilePath.element!!).exists()) {
                Log.d("gif", "path " + callbacks.gifFilePath.element)
                callbacks.gifFromPath.element =
                    GifDrawable(File(callbacks.gifFilePath.element!!))
                callbacks.showLoading(false)

                val chooseFrameSeekbar = callbacks.activity.findViewById<SeekBar>(R.id.chooseFrameSeekBar)
                // The seek bar spans zero to the last frame's index and starts at the middle
                // frame, for example 15 for a 30-frame GIF.
                chooseFrameSeekbar.max = callbacks.gifFromPath.element?.numberOfFrames!! - 1
                chooseFrameSeekbar.progress = callbacks.gifFromPath.element?.numberOfFrames!! / 2

                // Makes the picker visible and clickable, the state that the overlay and dismiss
                // listeners undo.
                callbacks.overlayLayout.visibility = View.VISIBLE
                callbacks.chooseGifFrameLayout.alpha = 1f
                callbacks.chooseGifFrameLayout.isClickable = true
            } else {
                Log.d("gif", "can't load gif...")
                callbacks.showLoading(false)
                Snackbar
                    .make(
                        callbacks.activity.findViewById(R.id.linearWelcomeMessage),
                        callbacks.activity.getText(R.string.generic_error),
                        Snackbar.LENGTH_SHORT,
                    ).show()
            }
        }
    }

    /**
     * Search terms and dismissals need no handling here.
     */
    override fun didSearchTerm(term: String) {
    }

    override fun onDismissed(selectedContentType: GPHContentType) {
    }
}
