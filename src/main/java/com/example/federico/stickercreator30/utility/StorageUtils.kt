package com.example.federico.stickercreator30.utility

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * The app's folders, all in its private storage: the packs (one folder each, beside the pack
 * index), the user's stickers, the imported emojis, the shared pack zips and the temporary files.
 */
object StorageUtils {

    @JvmStatic
    fun getAppDirectory(context: Context): String = File(context.filesDir, "packs").absolutePath

    @JvmStatic
    fun getPacksStorage(context: Context): String = getAppDirectory(context) + "/"

    @JvmStatic
    fun getStickersDirectory(context: Context): File = File(context.filesDir, "stickers")

    @JvmStatic
    fun getImportedEmojisDirectory(context: Context): File = File(context.filesDir, "imported_emojis")

    @JvmStatic
    fun getSharedPacksDirectory(context: Context): File = File(context.filesDir, "shared_packs")

    @JvmStatic
    fun getTmpDirectory(context: Context): String = cacheFolder(context, "tmp")

    @JvmStatic
    fun getCloudTmpDir(context: Context): String = cacheFolder(context, "cloud")

    @JvmStatic
    fun getCloudMemesTmpDir(context: Context): String = cacheFolder(context, "cloud_memes")

    private fun cacheFolder(context: Context, name: String): String {
        val dir = File(context.cacheDir, name)
        dir.mkdirs()
        return dir.absolutePath + "/"
    }

    @JvmStatic
    fun stickersDirectoryExists(context: Context): Boolean = getStickersDirectory(context).isDirectory

    @JvmStatic
    fun createAppFolders(context: Context) {
        File(getAppDirectory(context)).mkdirs()
        getStickersDirectory(context).mkdirs()
        getImportedEmojisDirectory(context).mkdirs()
        getSharedPacksDirectory(context).mkdirs()
    }

    /** Decodes a content:// or file:// image into a software ARGB_8888 bitmap. */
    @JvmStatic
    @Throws(IOException::class)
    fun loadBitmap(context: Context, uri: Uri): Bitmap {
        val options = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.ARGB_8888 }
        val bitmap = (context.contentResolver.openInputStream(uri) ?: throw IOException("cannot open $uri"))
            .use { BitmapFactory.decodeStream(it, null, options) } ?: throw IOException("not an image: $uri")
        return if (bitmap.config == Bitmap.Config.ARGB_8888) bitmap else bitmap.copy(Bitmap.Config.ARGB_8888, true)
    }

    /** Saves the bitmap as a PNG (alpha kept) in the tmp folder and returns its file Uri. */
    @JvmStatic
    fun saveBitmapToTmpDir(bitmap: Bitmap, prefix: String, context: Context): Uri {
        val file = File(getTmpDirectory(context) + prefix + System.currentTimeMillis() + ".png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    /** Saves the bitmap as name.webp in the tmp folder and returns its path. */
    @JvmStatic
    fun saveWebpBitmapToTmpDir(bitmap: Bitmap, name: String, context: Context): String {
        val file = File(getTmpDirectory(context) + name + ".webp")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.WEBP, 100, it) }
        return file.absolutePath
    }

    @JvmStatic
    fun deleteFilesFromArray(paths: List<String>) {
        for (path in paths) File(path).delete()
    }

    @JvmStatic
    fun exportSticker(context: Context, destination: String, source: String) {
        File(source).copyTo(File(destination))
    }

    @JvmStatic
    fun moveStickerAndRename(context: Context, oldPath: String, newPath: String) {
        File(oldPath).renameTo(File(newPath))
    }
}
