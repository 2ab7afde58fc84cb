/*
 * Reads the memes config document on the IO dispatcher, stores it in cloudImagesConfig, and builds
 * one CloudImage for each listed file name. A cached original gets a local original path.
 * Otherwise the image gets a local thumbnail path, plus a cloud thumbnail path when that thumbnail
 * is not cached yet. The list is sorted and appended to the CloudImagesAdapter while the loading
 * UI is shown.
 */
package com.example.federico.stickercreator30

import com.example.federico.stickercreator30.adapters.CloudImagesAdapter
import com.example.federico.stickercreator30.models.CloudImage
import com.example.federico.stickercreator30.models.CloudImagesConfig
import com.example.federico.stickercreator30.utility.CloudUtility
import com.example.federico.stickercreator30.utility.StorageUtils
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Sets up the adapter to show cloud images.
 * First read memes metadata from cloud, then add to adapter
 */
suspend fun EmojiActivity.updateUI() {

    loadingUI(true)

    delay(100)

    val memesDocument = withContext(Dispatchers.IO) { CloudUtility.readMemesDocument() }
    // The cast throws if toObject yields null, so a missing or unreadable document ends the
    // coroutine with an exception.
    cloudImagesConfig = memesDocument.toObject(CloudImagesConfig::class.java) as CloudImagesConfig
    val memes = ArrayList<CloudImage>()

    withContext(Dispatchers.IO) {
        cloudImagesConfig.files.forEach {
            val meme = CloudImage()
            meme.name = it

            //Check if image exists locally, otherwise set up correct paths to be downloaded
            var localPath = StorageUtils.getCloudMemesTmpDir(this@updateUI) + it
            if (File(localPath).exists()) {
                meme.originalPath = localPath
            } else {
                //Check thumbs
                val thumbName = it.substringBefore(".") + cloudImagesConfig.thumbsSuffix + it.substringAfter(".")
                localPath = StorageUtils.getCloudMemesTmpDir(this@updateUI) + thumbName
                if (!File(localPath).exists()) {
                    // cloudThumbPath stays unset when the thumbnail is already on disk, and
                    // thumbPath is set either way.
                    meme.cloudThumbPath = cloudImagesConfig.dirName + "/" + cloudImagesConfig.thumbsDirName + "/" + thumbName
                }
                meme.thumbPath = localPath
            }
            memes.add(meme)
        }
    }

    // Ordering comes from CloudImage's own comparison.
    memes.sort()

    (images?.adapter as CloudImagesAdapter).addData(memes)
    delay(250)

    loadingUI(false)
}
