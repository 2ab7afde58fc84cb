/*
 * Downloads one clicked cloud image on the IO dispatcher into the temporary cloud-memes directory,
 * using the cloudImagesConfig that updateUI assigns. On success it passes the local file to
 * addMemeToSticker; on failure it shows a generic error toast.
 */
package com.example.federico.stickercreator30

import android.widget.Toast
import com.example.federico.stickercreator30.models.CloudImage
import com.example.federico.stickercreator30.utility.CloudUtility
import com.example.federico.stickercreator30.utility.StorageUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Downloads the clicked cloud image and adds it to the sticker
 */
suspend fun EmojiActivity.showClickedImageCoroutine(cloudImage: CloudImage) {

    loadingUI(true)

    // Suspends briefly so the loading state can draw before the download starts.
    delay(100)

    val result = withContext(Dispatchers.IO) {
        val dstPath = StorageUtils.getCloudMemesTmpDir(this@showClickedImageCoroutine) + cloudImage.name

        CloudUtility.downloadTrendingImageFromCloud(dstPath, cloudImage, cloudImagesConfig)
    }

    if (result) {
        // The path is rebuilt the same way as dstPath and is set only after a successful download.
        cloudImage.originalPath = StorageUtils.getCloudMemesTmpDir(this) + cloudImage.name
        addMemeToSticker(cloudImage.originalPath)
    } else {
        Toast.makeText(baseContext, getString(R.string.generic_error), Toast.LENGTH_SHORT).show()
    }
    loadingUI(false)
}
