package com.example.federico.stickercreator30.utility

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.util.Log
import com.arthenica.mobileffmpeg.Config
import com.arthenica.mobileffmpeg.FFmpeg
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/** GIF files, and animated stickers made from a GIF or a video through ffmpeg. */
class GifUtility {

    private val animatedStickerMaxBytes = 500 * 1024

    /** Whether the stream starts with a GIF header (GIF87a or GIF89a). */
    fun uriIsGif(inputStream: InputStream): Boolean {
        val header = ByteArray(6)
        val read = inputStream.use { it.read(header) }
        val text = String(header, Charsets.US_ASCII)
        return read == 6 && (text == "GIF87a" || text == "GIF89a")
    }

    /** Copies the GIF into the tmp folder and returns its path, or null when it fails. */
    fun saveAnimatedGifToTMP(inputStream: InputStream, activity: Activity): String? = try {
        val file = File(StorageUtils.getTmpDirectory(activity) + "gif_" + System.currentTimeMillis() + ".gif")
        inputStream.use { input -> FileOutputStream(file).use { input.copyTo(it) } }
        file.absolutePath
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    /** Downloads the GIF at url into the tmp folder and returns its path, or null when it fails. */
    fun downloadImageFromPath(url: String, activity: Activity): String? {
        val connection = URL(url).openConnection() as HttpURLConnection
        return try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            val file = File(StorageUtils.getTmpDirectory(activity) + "web_" + System.currentTimeMillis() + ".gif")
            connection.inputStream.use { input -> FileOutputStream(file).use { input.copyTo(it) } }
            file.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } finally {
            connection.disconnect()
        }
    }

    /** A looping 512×512 animated webp of the GIF, in the tmp folder. */
    suspend fun createAnimatedStickerFromGif(inputStream: InputStream, context: Context): Uri = withContext(Dispatchers.IO) {
        val gif = File(StorageUtils.getTmpDirectory(context) + "gif_" + System.currentTimeMillis() + ".gif")
        inputStream.use { input -> FileOutputStream(gif).use { input.copyTo(it) } }
        toAnimatedWebp(gif, context)
    }

    /** A looping 512×512 animated webp of the (trimmed) video, in the tmp folder. */
    suspend fun createAnimatedStickerFromVideo(video: File, context: Context, contentResolver: ContentResolver): Uri =
        withContext(Dispatchers.IO) { toAnimatedWebp(video, context) }

    /** Fits the frames into 512×512 on transparency; lowers the quality until WhatsApp's 500 KB cap is met. */
    private fun toAnimatedWebp(source: File, context: Context): Uri {
        val webp = File(StorageUtils.getTmpDirectory(context) + "animated_" + System.currentTimeMillis() + ".webp")
        for (quality in listOf(50, 25, 5)) {
            val rc = FFmpeg.execute("-i ${source.absolutePath} -vf fps=15,scale=512:512:force_original_aspect_ratio=decrease," +
                    "format=rgba,pad=512:512:(ow-iw)/2:(oh-ih)/2:color=black@0 -an -c:v libwebp -lossless 0 " +
                    "-quality $quality -loop 0 -y ${webp.absolutePath}")
            if (rc != Config.RETURN_CODE_SUCCESS) Log.d("gifUtility", "ffmpeg failed ($rc) on ${source.name}")
            if (rc != Config.RETURN_CODE_SUCCESS || webp.length() <= animatedStickerMaxBytes) break
        }
        return Uri.fromFile(webp)
    }
}
