/*
 * Builds StickerPack objects from the JSON entries that JsonFileManager lists, keeping only the
 * entries whose folder exists.
 */
package com.example.federico.stickercreator30.whatsapp_stuff

import android.content.Context
import com.example.federico.stickercreator30.utility.StorageUtils
import com.example.federico.stickercreator30.whatsAppStickers.myWhatsAppUtil.JsonFileManager
import java.io.File

object StickerPackLoader {

    /** The packs of the pack index whose folder is there. */
    @JvmStatic
    fun fetchStickerPacks(context: Context): ArrayList<StickerPack> {
        val packs = ArrayList<StickerPack>()
        for (pack in JsonFileManager(context).packs()) {
            // The folder is the packs storage path with the pack's name appended by plain string
            // concatenation, so it is found by name, not by identifier.
            val folder = File(StorageUtils.getPacksStorage(context) + pack.getString("name"))
            if (!folder.isDirectory) continue
            val stickers = pack.getJSONArray("stickers")
            // identifier, name, stickers and each image_file are read with getters that throw on a
            // missing key. The other fields fall back to an empty string, false, or "1" for
            // image_data_version.
            packs.add(StickerPack(
                pack.getString("identifier"),
                pack.getString("name"),
                pack.optString("publisher"),
                pack.optString("tray_image_file"),
                pack.optString("image_data_version", "1"),
                pack.optBoolean("animated_sticker_pack"),
                (0 until stickers.length()).map { stickers.getJSONObject(it) }
                    .map { StickerPack.Sticker(it.getString("image_file"), JsonFileManager.emojiList(it)) },
                folder))
        }
        return packs
    }
}
