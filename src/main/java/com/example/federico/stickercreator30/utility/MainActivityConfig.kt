package com.example.federico.stickercreator30.utility

import android.app.Activity
import android.net.Uri
import com.example.federico.stickercreator30.adapters.ImageItem
import com.example.federico.stickercreator30.adapters.PackItemWhatsApp

/** MainActivity's state: the sticker and pack in use, the pending deletions and the pack markers. */
class MainActivityConfig(var activity: Activity? = null, var dataGetter: DataGetter? = null) {
    var currentStickerPathPack: String? = null
    var currentStickerPath: String? = null
    var positionPack = 0
    var position = 0
    // the index of the pack sticker whose emojis are being changed; -1 while a sticker is added
    var changingEmojiIndex = -1
    lateinit var addingStickerUri: Uri
    var publisherName: String? = null
    var firstStart = true
    var stickerCreatedFromPack = false
    var editedSticker = false
    var deleteSticker = false
    var deletePack = false
    var removedIndex = 0
    var removedItem: ImageItem? = null
    var removedIndexPack = 0
    var removedItemPack: PackItemWhatsApp? = null

    // a folder holding this file is a pack; its first line is animatedPackString for an animated pack
    val identifierStickerPackDirectory = "0aaaaa_this_is_a_whatsapp_sticker_directory_pack.txt"
    val animatedPackString = "animated sticker pack"
}
