/*
 * Checks a pack against fixed limits in this order: identifier characters, sticker count, tray
 * image, then each sticker's emojis, file type and size, and pixel size. The first broken rule
 * throws, so a call reports at most one problem. It returns normally only if every check passes.
 */
package com.example.federico.stickercreator30.whatsapp_stuff

import android.content.Context
import android.graphics.BitmapFactory
import java.io.File

/** WhatsApp's rules for a pack; a pack that breaks one is refused with IllegalStateException. */
object StickerPackValidator {

    private const val MIN_STICKERS = 3
    private const val MAX_STICKERS = 30
    private const val STICKER_SIZE = 512
    private const val STATIC_STICKER_MAX_BYTES = 100 * 1024
    private const val ANIMATED_STICKER_MAX_BYTES = 500 * 1024
    private const val TRAY_MAX_BYTES = 50 * 1024
    private const val MAX_EMOJIS = 3
    /**
     * The whole identifier must match, so a single character outside the class, such as '/', fails
     * it.
     */
    private val IDENTIFIER = Regex("[\\w-.,'\\s]+")

    @JvmStatic
    fun verifyStickerPackValidity(context: Context, stickerPack: StickerPack) {
        if (!IDENTIFIER.matches(stickerPack.identifier))
            throw IllegalStateException("pack ${stickerPack.name}: identifier ${stickerPack.identifier} has characters WhatsApp refuses")
        // The range is inclusive: 3 and 30 pass, while 2 or 31 fail.
        if (stickerPack.stickers.size !in MIN_STICKERS..MAX_STICKERS)
            throw IllegalStateException("pack ${stickerPack.name}: ${stickerPack.stickers.size} stickers, WhatsApp takes $MIN_STICKERS to $MAX_STICKERS")
        val tray = File(stickerPack.folder, stickerPack.trayImageFile)
        if (stickerPack.trayImageFile.isEmpty() || !tray.isFile || tray.length() > TRAY_MAX_BYTES)
            throw IllegalStateException("pack ${stickerPack.name}: tray image missing or over $TRAY_MAX_BYTES bytes")
        // Animated packs allow 500 KiB per sticker, static ones 100 KiB.
        val maxBytes = if (stickerPack.animatedStickerPack) ANIMATED_STICKER_MAX_BYTES else STATIC_STICKER_MAX_BYTES
        for (sticker in stickerPack.stickers) {
            val file = File(stickerPack.folder, sticker.imageFileName)
            if (sticker.emojis.size > MAX_EMOJIS)
                throw IllegalStateException("sticker ${sticker.imageFileName}: more than $MAX_EMOJIS emojis")
            if (!file.name.endsWith(".webp") || !file.isFile || file.length() > maxBytes)
                throw IllegalStateException("sticker ${sticker.imageFileName}: not a webp of at most $maxBytes bytes")
            // inJustDecodeBounds reads only the header. A file that can't be decoded leaves
            // outWidth and outHeight at -1, which fails the 512 check.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, bounds)
            if (bounds.outWidth != STICKER_SIZE || bounds.outHeight != STICKER_SIZE)
                throw IllegalStateException("sticker ${sticker.imageFileName}: ${bounds.outWidth}×${bounds.outHeight}, not 512×512")
        }
    }
}
