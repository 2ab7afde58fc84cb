/*
 * Loads preview sticker data for the current pack. The .webp file lookup runs on the IO
 * dispatcher, and the result is then passed to the activity back on the caller's context.
 */
package com.example.federico.stickercreator30

import android.util.Log

import com.example.federico.stickercreator30.utility.DataGetter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StickerPackPreviewLoader(private val activity: MainActivity) {

    suspend fun load() {

        // Getting files if exists
        val files = withContext(Dispatchers.IO) {
            Log.d("asyncLoader","loading")
            // currentStickerPathPack must be set before load() is called, or the !! throws.
            DataGetter.getPreviewStickersData(activity.mainActivityConfig.currentStickerPathPack!!, ".webp")
        }

        activity.loadStickerPackPreview(files)

    }
}
