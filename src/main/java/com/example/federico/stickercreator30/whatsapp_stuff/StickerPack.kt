package com.example.federico.stickercreator30.whatsapp_stuff

import java.io.File

/** A pack as WhatsApp sees it, from the pack index; folder holds its files. */
class StickerPack(
    val identifier: String,
    val name: String,
    val publisher: String,
    val trayImageFile: String,
    val imageDataVersion: String,
    val animatedStickerPack: Boolean,
    val stickers: List<Sticker>,
    val folder: File
) {
    class Sticker(val imageFileName: String, val emojis: List<String>)

    var isWhitelisted = false
        private set

    fun setIsWhitelisted(whitelisted: Boolean) {
        isWhitelisted = whitelisted
    }
}
