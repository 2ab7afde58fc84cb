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

    val data = withContext(Dispatchers.IO) { CloudUtility.readMemesDocument() }
    // A null from toObject makes this cast throw.
    cloudImagesConfig = data.toObject(CloudImagesConfig::class.java) as CloudImagesConfig
    val data2 = ArrayList<CloudImage>()

    // Runs on IO because each entry checks files on disk.
    withContext(Dispatchers.IO) {
        cloudImagesConfig.files.forEach {
            val tmp = CloudImage()
            tmp.name = it

            //Check if image exists locally, otherwise set up correct paths to be downloaded
            var localPath = StorageUtils.getCloudMemesTmpDir(this@updateUI) + it
            if (File(localPath).exists()) {
                tmp.originalPath = localPath
            } else {
                //Check thumbs
                val thumbName = it.substringBefore(".") + cloudImagesConfig.thumbsSuffix + it.substringAfter(".")
                localPath = StorageUtils.getCloudMemesTmpDir(this@updateUI) + thumbName
                if (!File(localPath).exists()) {
                    // Set only when no local thumbnail exists, marking it for download.
                    tmp.cloudThumbPath = cloudImagesConfig.dirName + "/" + cloudImagesConfig.thumbsDirName + "/" + thumbName
                }
                // Always the local thumbnail location, whether or not it exists yet.
                tmp.thumbPath = localPath
            }
            data2.add(tmp)
        }
    }

    // Uses CloudImage's own natural ordering.
    data2.sort()

    (images?.adapter as CloudImagesAdapter).addData(data2)
    delay(250)

    loadingUI(false)
}
