/*
 * Keeps a JSON index of the sticker packs in step with the pack folders. Each change reads the
 * whole file through readIndex, finds entries by folder name and by image file name, edits the
 * JSON in memory and has writeIndex replace the file, so nothing is held between calls but the
 * file's location. Methods taking a sticker index count in DataGetter.getPreviewStickersData
 * order, while putSticker stores stickers sorted by file name.
 */
package com.example.federico.stickercreator30.whatsAppStickers.myWhatsAppUtil

import android.app.Activity
import android.content.Context
import com.example.federico.stickercreator30.utility.DataGetter
import com.example.federico.stickercreator30.utility.MainActivityConfig
import com.example.federico.stickercreator30.utility.StorageUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.UUID

/**
 * The pack index, a JSON file in the packs folder:
 * {"sticker_packs": [pack, ...]}, each pack {"identifier", "name" (its folder), "publisher",
 * "tray_image_file", "image_data_version", "animated_sticker_pack",
 * "stickers": [{"image_file", "emojis": [...]}, ...] (sorted by file name)}.
 * A shared zip carries one pack object as sticker_index.json.
 */
class JsonFileManager(context: Context, fileName: String = INDEX_FILE_NAME) {

    private val packsFolder = StorageUtils.getPacksStorage(context)
    /**
     * Another fileName gives a separate index file in the same packs folder; every method of this
     * instance works on that one file.
     */
    private val indexFile = File(packsFolder + fileName)

    /** The pack's identifier, "" when the index has no entry for the folder. */
    fun getPackId(packName: String): String = findPack(readIndex(), packName)?.getString("identifier") ?: ""

    fun increasePackVersion(packName: String) {
        val index = readIndex()
        val pack = findPack(index, packName) ?: throw IllegalStateException("no pack $packName")
        // The version is kept as a string; a missing or non-numeric value counts as 0, so "7"
        // becomes "8" and "x" becomes "1".
        pack.put("image_data_version", ((pack.optString("image_data_version").toIntOrNull() ?: 0) + 1).toString())
        writeIndex(index)
    }

    /** The emojis of each sticker, joined, in the order DataGetter.getPreviewStickersData lists them. */
    fun readAssignedEmojis(packPath: String): ArrayList<String> {
        // With no entry for the folder, pack is null and each sticker gets "", so the list still
        // has one item per preview item and indexes stay aligned.
        val pack = findPack(readIndex(), File(packPath).name)
        val result = ArrayList<String>()
        for (item in DataGetter.getPreviewStickersData(packPath, ".webp")) {
            val sticker = pack?.let { findSticker(it, File(item.title).name) }
            result.add(sticker?.let { emojiList(it).joinToString("") } ?: "")
        }
        return result
    }

    /** Sets the emojis of the sticker at index (in getPreviewStickersData order). */
    fun changeStickerEmojis(packPath: String, index: Int, emojis: List<String>) {
        val json = readIndex()
        val pack = findPack(json, File(packPath).name) ?: throw IllegalStateException("no pack $packPath")
        // index picks the file name from the preview list, so it must be within that list's range.
        val fileName = File(DataGetter.getPreviewStickersData(packPath, ".webp")[index].title).name
        putSticker(pack, fileName, emojis)
        writeIndex(json)
    }

    fun removeStickerFromPack(packPath: String, stickerPath: String) {
        val json = readIndex()
        val stickers = findPack(json, File(packPath).name)?.getJSONArray("stickers") ?: return
        for (i in 0 until stickers.length())
            if (stickers.getJSONObject(i).getString("image_file") == File(stickerPath).name) {
                // Only the first entry with that file name is removed.
                stickers.remove(i)
                break
            }
        writeIndex(json)
    }

    /** Writes the pack's entry as destinationFolder + sticker_index.json. */
    fun copyPackInfoToFolder(destinationFolder: String, packName: String) {
        val pack = findPack(readIndex(), packName) ?: throw IllegalStateException("no pack $packName")
        File(destinationFolder + PACK_INFO_FILE_NAME).writeText(pack.toString())
    }

    /**
     * Registers a pack folder that came from a shared zip: its sticker_index.json (or, without
     * one, its files) under a new identifier, and the folder's marker file.
     */
    fun insertImportedPack(packPath: String) {
        val folder = File(packPath)
        val info = File(folder, PACK_INFO_FILE_NAME)
        // Without the info file the entry starts with an empty publisher, no stickers and as not
        // animated.
        val pack = if (info.exists()) JSONObject(info.readText()) else newPack(folder.name, "", false)
        pack.put("identifier", UUID.randomUUID().toString())
        pack.put("name", folder.name)
        val config = MainActivityConfig()
        // The marker's first line tells repairPacks whether the pack is animated; without a
        // trailing newline readLines still gives the same first line.
        File(folder, config.identifierStickerPackDirectory).writeText(
            if (pack.optBoolean("animated_sticker_pack")) config.animatedPackString else "identifing pack directory")
        // Stickers named in the info file keep their emojis only if their webp is in the folder.
        syncWithFolder(pack, folder)
        val json = readIndex()
        // An older entry for the same folder name is dropped first, so a re-import leaves one
        // entry.
        removePack(json, folder.name)
        json.getJSONArray("sticker_packs").put(pack)
        writeIndex(json)
    }

    /**
     * Rebuilds the index from the pack folders: an entry for each folder (a new one keeps no
     * emojis), stickers as the folder holds them, and no entry for a folder that is gone.
     */
    fun repairPacks(activity: Activity) {
        val config = MainActivityConfig()
        val publisher = activity.getSharedPreferences("whatsapp_pref", Context.MODE_PRIVATE).getString("author", "me")!!
        // An index that can't be read is rebuilt from the folders alone.
        val old = try { readIndex() } catch (e: JSONException) { JSONObject().put("sticker_packs", JSONArray()) }
        val packs = JSONArray()
        for (item in DataGetter.getWhatsAppPacks(activity, config.identifierStickerPackDirectory)) {
            val folder = File(item.title)
            // A marker whose first line is anything else, or that is empty, makes the pack static.
            val animated = File(folder, config.identifierStickerPackDirectory).readLines().firstOrNull() == config.animatedPackString
            // A kept entry retains its identifier, publisher, version and emojis; only the
            // animated flag, stickers and tray are set again.
            val pack = findPack(old, folder.name) ?: newPack(folder.name, publisher, animated)
            pack.put("animated_sticker_pack", animated)
            syncWithFolder(pack, folder)
            packs.put(pack)
        }
        // Entries whose folder is not listed are left out, as the whole index is replaced by this
        // array.
        writeIndex(JSONObject().put("sticker_packs", packs))
    }

    fun resetJsonFile() {
        writeIndex(JSONObject().put("sticker_packs", JSONArray()))
    }

    /** Adds the sticker to its pack's entry, making the entry on the pack's first sticker. */
    internal fun addSticker(packPath: String, fileName: String, emojis: List<String>, publisher: String?, animated: Boolean) {
        val json = readIndex()
        val folder = File(packPath)
        val pack = findPack(json, folder.name)
            ?: newPack(folder.name, publisher ?: "", animated).also { json.getJSONArray("sticker_packs").put(it) }
        putSticker(pack, fileName, emojis)
        // The tray is looked up again on each add; it stays "" while the folder has no .png.
        pack.put("tray_image_file", trayFile(folder) ?: "")
        writeIndex(json)
    }

    internal fun renamePack(oldName: String, newName: String) {
        val json = readIndex()
        // JSONObject.put returns the pack, so the return happens only when no entry has that name,
        // and then nothing is written.
        findPack(json, oldName)?.put("name", newName) ?: return
        writeIndex(json)
    }

    internal fun deletePack(packName: String) {
        val json = readIndex()
        removePack(json, packName)
        writeIndex(json)
    }

    /**
     * The objects come from a fresh read of the file, so changing them does not change the index.
     */
    internal fun packs(): List<JSONObject> {
        val packs = readIndex().getJSONArray("sticker_packs")
        return (0 until packs.length()).map { packs.getJSONObject(it) }
    }

    private fun newPack(name: String, publisher: String, animated: Boolean): JSONObject = JSONObject()
        .put("identifier", UUID.randomUUID().toString())
        .put("name", name)
        .put("publisher", publisher)
        .put("tray_image_file", "")
        .put("image_data_version", "1")
        .put("animated_sticker_pack", animated)
        .put("stickers", JSONArray())

    /**
     * Rebuilds the sticker list from the folder's webp files in getPreviewStickersData order: a
     * known file keeps its object and emojis, a new file gets no emojis and a file no longer there
     * is dropped.
     */
    private fun syncWithFolder(pack: JSONObject, folder: File) {
        val stickers = JSONArray()
        for (item in DataGetter.getPreviewStickersData(folder.absolutePath, ".webp")) {
            val name = File(item.title).name
            stickers.put(findSticker(pack, name) ?: JSONObject().put("image_file", name).put("emojis", JSONArray()))
        }
        pack.put("stickers", stickers)
        pack.put("tray_image_file", trayFile(folder) ?: "")
    }

    private fun putSticker(pack: JSONObject, fileName: String, emojis: List<String>) {
        val sticker = findSticker(pack, fileName)
            ?: JSONObject().put("image_file", fileName).also { pack.getJSONArray("stickers").put(it) }
        sticker.put("emojis", JSONArray(emojis))
        val stickers = pack.getJSONArray("stickers")
        // Sorting compares file names as strings, so "10.webp" comes before "2.webp".
        val sorted = (0 until stickers.length()).map { stickers.getJSONObject(it) }.sortedBy { it.getString("image_file") }
        pack.put("stickers", JSONArray(sorted))
    }

    /**
     * A missing or empty file reads as an index with no packs; text that is not valid JSON makes
     * the JSONObject constructor throw JSONException.
     */
    private fun readIndex(): JSONObject =
        if (indexFile.exists() && indexFile.length() > 0) JSONObject(indexFile.readText())
        else JSONObject().put("sticker_packs", JSONArray())

    private fun writeIndex(json: JSONObject) {
        indexFile.parentFile?.mkdirs()
        indexFile.writeText(json.toString())
    }

    private fun findPack(json: JSONObject, name: String): JSONObject? {
        val packs = json.getJSONArray("sticker_packs")
        return (0 until packs.length()).map { packs.getJSONObject(it) }.find { it.getString("name") == name }
    }

    private fun removePack(json: JSONObject, name: String) {
        val packs = json.getJSONArray("sticker_packs")
        // Going from the end keeps the indexes still to visit valid after remove shifts the later
        // items down.
        for (i in packs.length() - 1 downTo 0) if (packs.getJSONObject(i).getString("name") == name) packs.remove(i)
    }

    private fun findSticker(pack: JSONObject, fileName: String): JSONObject? {
        val stickers = pack.getJSONArray("stickers")
        return (0 until stickers.length()).map { stickers.getJSONObject(it) }.find { it.getString("image_file") == fileName }
    }

    companion object {
        const val INDEX_FILE_NAME = "stickers_creator_packs_info_whatsapp.json"
        const val PACK_INFO_FILE_NAME = "sticker_index.json"

        internal fun emojiList(sticker: JSONObject): List<String> {
            val emojis = sticker.optJSONArray("emojis") ?: return emptyList()
            return (0 until emojis.length()).map { emojis.getString(it) }
        }

        /** The pack's tray: its first .png by name. */
        internal fun trayFile(folder: File): String? = folder.listFiles()?.map { it.name }?.sorted()?.find { it.endsWith(".png") }
    }
}
