/*
 * Serves the sticker packs to WhatsApp as read-only data. onCreate loads them once through
 * StickerPackLoader into stickerPacks, and initResolver replaces that list; queries, file opens
 * and lookups read the list as it stands. query and getType route each URI through one matcher and
 * build MatrixCursor rows in PACK_COLUMNS or STICKER_COLUMNS order. openAssetFile opens a listed
 * file from the pack's folder.
 */
package com.example.federico.stickercreator30.whatsapp_stuff

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import com.example.federico.stickercreator30.BuildConfig
import com.example.federico.stickercreator30.whatsAppStickers.myWhatsAppUtil.MyAssetFileDescriptor
import java.io.File

/**
 * Answers WhatsApp's queries about the packs: content://AUTHORITY/metadata (every pack),
 * /metadata/<id> (one pack), /stickers/<id> (its stickers) and the files at
 * /stickers_asset/<id>/<file> (a sticker or the tray image). Read-only.
 */
class StickerContentProvider : ContentProvider() {

    /**
     * Each * stands for exactly one path segment, so a deeper path matches nothing. The codes
     * returned here choose the branch in query, openAssetFile and getType.
     */
    private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
        addURI(AUTHORITY, METADATA, METADATA_ALL)
        addURI(AUTHORITY, "$METADATA/*", METADATA_ONE)
        addURI(AUTHORITY, "$STICKERS/*", STICKERS_OF_PACK)
        addURI(AUTHORITY, "$STICKERS_ASSET/*/*", STICKER_FILE)
    }

    /**
     * Starts empty and is filled only by initResolver, so packs created or deleted later stay
     * unseen until initResolver runs again.
     */
    private var stickerPacks: List<StickerPack> = emptyList()

    override fun onCreate(): Boolean {
        initResolver()
        return true
    }

    /** Reads the packs again from the pack index and the pack folders. */
    fun initResolver() {
        stickerPacks = StickerPackLoader.fetchStickerPacks(context!!)
    }

    /**
     * Projection, selection and sort order are ignored, so every cursor carries all its columns in
     * list order. A file URI, or any URI that doesn't match, throws.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                       sortOrder: String?): Cursor = when (matcher.match(uri)) {
        METADATA_ALL -> packsCursor(stickerPacks)
        // An identifier that no pack has gives a cursor with no rows, not an error.
        METADATA_ONE -> packsCursor(stickerPacks.filter { it.identifier == uri.lastPathSegment })
        STICKERS_OF_PACK -> {
            val cursor = MatrixCursor(STICKER_COLUMNS)
            for (sticker in findPack(uri.lastPathSegment)?.stickers.orEmpty())
                // Emojis become one comma-joined string: ["😺", "🐱"] gives "😺,🐱". An unknown pack
                // yields an empty cursor.
                cursor.addRow(arrayOf(sticker.imageFileName, sticker.emojis.joinToString(","), ""))
            cursor
        }
        else -> throw IllegalArgumentException("Unknown URI: $uri")
    }

    private fun packsCursor(packs: List<StickerPack>): Cursor {
        val cursor = MatrixCursor(PACK_COLUMNS)
        for (pack in packs)
            // Thirteen values in PACK_COLUMNS order: the six link, email and website columns get
            // empty strings, whatsapp_will_not_cache_stickers gets 0 and animated_sticker_pack
            // gets 1 or 0.
            cursor.addRow(arrayOf<Any>(pack.identifier, pack.name, pack.publisher, pack.trayImageFile, "", "", "", "", "",
                "", pack.imageDataVersion, 0, if (pack.animatedStickerPack) 1 else 0))
        return cursor
    }

    override fun openAssetFile(uri: Uri, mode: String): AssetFileDescriptor? {
        if (matcher.match(uri) != STICKER_FILE) throw IllegalArgumentException("Unknown URI: $uri")
        val segments = uri.pathSegments
        val pack = findPack(segments[1]) ?: return null
        val fileName = segments[2]
        // only the pack's own files, by the names the index gives them
        if (fileName != pack.trayImageFile && pack.stickers.none { it.imageFileName == fileName }) return null
        val file = File(pack.folder, fileName)
        return MyAssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length())
    }

    override fun getType(uri: Uri): String? = when (matcher.match(uri)) {
        METADATA_ALL -> "vnd.android.cursor.dir/vnd.$AUTHORITY.$METADATA"
        METADATA_ONE -> "vnd.android.cursor.item/vnd.$AUTHORITY.$METADATA"
        STICKERS_OF_PACK -> "vnd.android.cursor.dir/vnd.$AUTHORITY.$STICKERS"
        // Chosen by extension alone: tray.png gives image/png, while 1.webp or a name with any
        // other ending gives image/webp.
        STICKER_FILE -> if (uri.lastPathSegment!!.endsWith(".png")) "image/png" else "image/webp"
        else -> throw IllegalArgumentException("Unknown URI: $uri")
    }

    /**
     * Returns the first pack with that identifier; a null identifier never matches, since
     * identifiers are non-null.
     */
    private fun findPack(identifier: String?) = stickerPacks.find { it.identifier == identifier }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("read-only")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("read-only")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("read-only")

    companion object {
        // Taken from BuildConfig, so the matcher and the MIME types follow the authority the build
        // sets.
        private const val AUTHORITY = BuildConfig.CONTENT_PROVIDER_AUTHORITY
        private const val METADATA = "metadata"
        private const val STICKERS = "stickers"
        private const val STICKERS_ASSET = "stickers_asset"
        private const val METADATA_ALL = 1
        private const val METADATA_ONE = 2
        private const val STICKERS_OF_PACK = 3
        private const val STICKER_FILE = 4

        // WhatsApp reads these columns by name
        private val PACK_COLUMNS = arrayOf("sticker_pack_identifier", "sticker_pack_name", "sticker_pack_publisher",
            "sticker_pack_icon", "android_play_store_link", "ios_app_download_link", "sticker_pack_publisher_email",
            "sticker_pack_publisher_website", "sticker_pack_privacy_policy_website",
            "sticker_pack_license_agreement_website", "image_data_version", "whatsapp_will_not_cache_stickers",
            "animated_sticker_pack")
        // The order fixes the values in each row that query adds: file name, comma-joined emojis,
        // empty accessibility text.
        private val STICKER_COLUMNS = arrayOf("sticker_file_name", "sticker_emoji", "sticker_accessibility_text")
    }
}
