package com.example.federico.stickercreator30.utility

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.example.federico.stickercreator30.BuildConfig
import com.example.federico.stickercreator30.MainActivity
import com.example.federico.stickercreator30.R
import com.example.federico.stickercreator30.whatsAppStickers.myWhatsAppUtil.JsonFileManager
import com.example.federico.stickercreator30.whatsapp_stuff.WhitelistCheck
import com.google.android.material.snackbar.Snackbar
import com.vanniktech.emoji.EmojiUtils
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference

/** Pack folders and their stickers, and handing a pack to WhatsApp. */
object PacksUtils {

    private const val STICKER_SIZE = 512
    private const val TRAY_SIZE = 96
    private const val STATIC_STICKER_MAX_BYTES = 100 * 1024
    private const val MAX_STICKERS = 30
    private const val ADD_PACK_REQUEST = 200

    /** How many files in the folder end with ".extension". */
    @JvmStatic
    fun findFileWithExtensions(directory: String, extension: String): Int =
        File(directory).listFiles()?.count { it.isFile && it.name.endsWith(".$extension") } ?: 0

    /** Marks the folder as a pack: the marker file, firstLine telling an animated pack. */
    @JvmStatic
    fun createStickerPack(directory: File, markerName: String, firstLine: String) {
        File(directory, markerName).writeText(firstLine + "\n")
    }

    /** Moves a pack's files (marker included) into the new folder, and its index entry with them. */
    @JvmStatic
    @Throws(IOException::class)
    fun moveStickersToNewDirectory(newPath: String, oldPath: String, context: Context) {
        val oldFolder = File(oldPath)
        val files = oldFolder.listFiles() ?: throw IOException("cannot list $oldPath")
        for (file in files)
            if (!file.renameTo(File(newPath, file.name))) throw IOException("cannot move ${file.name}")
        oldFolder.delete()
        JsonFileManager(context).renamePack(oldFolder.name, File(newPath).name)
    }

    @JvmStatic
    fun deleteStickerPack(path: String, context: Context) {
        File(path).deleteRecursively()
        JsonFileManager(context).deletePack(File(path).name)
    }

    /** Shows whether the pack is in WhatsApp on the add button. */
    @JvmStatic
    fun changePackUi(added: Boolean, icon: ImageView, text: TextView, background: CardView) {
        text.setText(if (added) R.string.added_to_whatsapp else R.string.add_to_whatsapp)
        icon.alpha = if (added) 0.5f else 1f
        background.setCardBackgroundColor(ContextCompat.getColor(background.context,
            if (added) R.color.packAddedToWhatsApp else R.color.packNotInWhatsApp))
    }

    @JvmStatic
    fun packAddedToWhatsApp(activity: Activity, identifier: String): Boolean =
        WhitelistCheck().isWhitelisted(activity, identifier)

    /** Asks WhatsApp to add the pack; WhatsApp then reads it from StickerContentProvider. */
    @JvmStatic
    fun uploadPackToWhatsApp(activity: Activity, packName: String, identifier: String) {
        val intent = Intent("com.whatsapp.intent.action.ENABLE_STICKER_PACK")
        intent.putExtra("sticker_pack_id", identifier)
        intent.putExtra("sticker_pack_authority", BuildConfig.CONTENT_PROVIDER_AUTHORITY)
        intent.putExtra("sticker_pack_name", packName)
        try {
            activity.startActivityForResult(intent, ADD_PACK_REQUEST)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(activity, R.string.whatsapp_not_installed, Toast.LENGTH_LONG).show()
        }
    }

    /** The emojis typed in the field, one string each. */
    @JvmStatic
    fun extractEmojiFromString(editText: EditText): List<String> =
        EmojiUtils.emojis(editText.text).map { it.emoji.unicode }

    /**
     * Writes the sticker into the pack as destination: a static one as a 512×512 webp (the image
     * fitted and centred), an animated one as a copy of its animated webp. The pack's first
     * sticker also gives its tray png (into thumbnail when one is given). Returns whether the
     * sticker was written.
     */
    @JvmStatic
    fun addStickerToPack(packPath: String, activity: Activity, imageUri: Uri, destination: File,
                         thumbnail: File?, animated: Boolean): Boolean {
        try {
            if (animated) {
                activity.contentResolver.openInputStream(imageUri)!!.use { input ->
                    FileOutputStream(destination).use { input.copyTo(it) }
                }
            } else {
                destination.writeBytes(encodeStaticSticker(fitToSticker(StorageUtils.loadBitmap(activity, imageUri))))
            }
            if (JsonFileManager.trayFile(File(packPath)) == null) {
                val first = BitmapFactory.decodeFile(destination.absolutePath)
                if (first != null) FileOutputStream(thumbnail ?: File(packPath, "tray.png")).use {
                    Bitmap.createScaledBitmap(first, TRAY_SIZE, TRAY_SIZE, true).compress(Bitmap.CompressFormat.PNG, 100, it)
                }
            }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    private fun fitToSticker(image: Bitmap): Bitmap {
        val sticker = Bitmap.createBitmap(STICKER_SIZE, STICKER_SIZE, Bitmap.Config.ARGB_8888)
        val scale = STICKER_SIZE.toFloat() / maxOf(image.width, image.height)
        val width = Math.round(image.width * scale)
        val height = Math.round(image.height * scale)
        val left = (STICKER_SIZE - width) / 2
        val top = (STICKER_SIZE - height) / 2
        Canvas(sticker).drawBitmap(image, null, Rect(left, top, left + width, top + height), Paint(Paint.FILTER_BITMAP_FLAG))
        return sticker
    }

    /** A webp under WhatsApp's 100 KB cap for static stickers: lower quality until it fits. */
    private fun encodeStaticSticker(sticker: Bitmap): ByteArray {
        @Suppress("DEPRECATION")
        val format = if (Build.VERSION.SDK_INT >= 30) Bitmap.CompressFormat.WEBP_LOSSY else Bitmap.CompressFormat.WEBP
        var quality = 90
        while (true) {
            val bytes = ByteArrayOutputStream().also { sticker.compress(format, quality, it) }.toByteArray()
            if (bytes.size <= STATIC_STICKER_MAX_BYTES || quality <= 10) return bytes
            quality -= 20
        }
    }

    /**
     * Puts the sticker just written and the emojis typed for it into the pack index. Throws
     * Exception("file") when the sticker or the index could not be written and Exception("emojis")
     * when the field holds no emoji or more than two; either way the sticker file goes.
     */
    @JvmStatic
    fun jsonStuff(destination: File, written: Boolean, activity: Activity, emojiEditText: EditText, jsonName: String,
                  packPath: String, publisher: String?, animated: Boolean) {
        if (!written) {
            destination.delete()
            throw Exception("file")
        }
        val emojis = extractEmojiFromString(emojiEditText)
        if (emojis.isEmpty() || emojis.size > 2) {
            destination.delete()
            throw Exception("emojis")
        }
        try {
            JsonFileManager(activity, jsonName).addSticker(packPath, destination.name, emojis, publisher, animated)
        } catch (e: Exception) {
            e.printStackTrace()
            destination.delete()
            throw Exception("file")
        }
    }

    /** Starts a new sticker for the pack, unless the pack already holds 30. */
    @JvmStatic
    fun createNewStickerFromPack(packPath: String, activity: Activity, onStatic: () -> Unit) {
        if (findFileWithExtensions(packPath, "webp") >= MAX_STICKERS)
            throw CustomException(R.string.pack_max_size_please_remove, Snackbar.LENGTH_SHORT)
        onStatic()
    }

    /** Asks WhatsApp in the background whether the pack is added and updates MainActivity's button. */
    class WhiteListCheckAsyncTask(activity: MainActivity) : AsyncTask<String, Void, Boolean>() {
        private val activityReference = WeakReference(activity)

        override fun doInBackground(vararg identifiers: String): Boolean {
            val activity = activityReference.get() ?: return false
            return WhitelistCheck().isWhitelisted(activity, identifiers[0])
        }

        override fun onPostExecute(whiteListed: Boolean) {
            activityReference.get()?.updateStickerPackAddUI(whiteListed)
        }
    }
}
