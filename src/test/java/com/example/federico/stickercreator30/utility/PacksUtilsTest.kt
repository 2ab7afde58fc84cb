/*
 * Runs PacksUtils and JsonFileManager on real folders under the app's packs storage. Helper
 * methods build a pack folder with its identifier marker and add stickers. Results are read back
 * through the JSON index, DataGetter and the files themselves. The tests cover conversion and
 * emoji checks, the thirty-sticker limit, renaming, emoji edits and removal, deletion, and the
 * export intent.
 */
package com.example.federico.stickercreator30.utility

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.EditText
import com.example.federico.stickercreator30.BuildConfig
import com.example.federico.stickercreator30.R
import com.example.federico.stickercreator30.whatsAppStickers.myWhatsAppUtil.JsonFileManager
import com.vanniktech.emoji.EmojiManager
import com.vanniktech.emoji.google.GoogleEmojiProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Packs as MainActivity makes, fills, renames, edits and deletes them. */
@RunWith(RobolectricTestRunner::class)
class PacksUtilsTest {

    private lateinit var activity: Activity
    /**
     * Supplies the marker file's name and the string that marks a pack as animated.
     */
    private val config = MainActivityConfig()
    /**
     * A new JsonFileManager is made on every access, bound to the current activity.
     */
    private val json get() = JsonFileManager(activity)

    @Before
    fun setUp() {
        // The emoji provider is installed before any sticker is added, so the emoji checks run
        // with it in place.
        EmojiManager.install(GoogleEmojiProvider())
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /** As MainActivity.createNewPack does. */
    private fun createPack(name: String, animated: Boolean = false): String {
        // The name is appended straight to the storage path string.
        val folder = File(StorageUtils.getPacksStorage(activity) + name).apply { mkdirs() }
        // The marker's content tells the pack type: animatedPackString for animated packs, the
        // plain string otherwise.
        PacksUtils.createStickerPack(folder, config.identifierStickerPackDirectory,
            if (animated) config.animatedPackString else "identifing pack directory")
        return folder.absolutePath
    }

    /** As MainActivity.addStickerToPack does, for a width×height picture and the typed emojis. */
    private fun addSticker(packPath: String, name: String, emojis: String, width: Int = 300, height: Int = 150): File {
        val picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(0xffcc3300.toInt()) }
        val destination = File(packPath, "$name.webp")
        // The picture goes through a tmp copy into the webp. The returned value and the typed
        // emojis are then passed to jsonStuff, which records the sticker in the index.
        val written = PacksUtils.addStickerToPack(packPath, activity, StorageUtils.saveBitmapToTmpDir(picture, "crop", activity),
            destination, null, false)
        PacksUtils.jsonStuff(destination, written, activity, EditText(activity).apply { setText(emojis) },
            JsonFileManager.INDEX_FILE_NAME, packPath, "me", false)
        return destination
    }

    @Test
    fun addedStickerIsA512WebpWithItsEmojisInTheIndex() {
        val pack = createPack("Cats")
        val sticker = addSticker(pack, "20240101000000", "😺🐟")
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(sticker.path, bounds)
        // A 300x150 input comes out as a 512x512 webp, with tray.png made alongside it.
        assertEquals(512 to 512, bounds.outWidth to bounds.outHeight)
        assertTrue(File(pack, "tray.png").exists())
        assertEquals(listOf("😺🐟"), json.readAssignedEmojis(pack))
        // The pack id is non-empty and differs from the pack name.
        assertTrue(json.getPackId("Cats").let { it.isNotEmpty() && it != "Cats" })

        // An empty string, plain text and three identical emojis are each rejected with the
        // message emojis, and no webp is left for that name.
        for (bad in listOf("", "cat", "😺😺😺")) try {
            addSticker(pack, "20240101000001", bad)
            throw AssertionError("'$bad' accepted")
        } catch (e: Exception) {
            assertEquals("emojis", e.message)
            assertFalse(File(pack, "20240101000001.webp").exists())
        }
    }

    @Test
    fun aPackTakesThirtyStickers() {
        val pack = createPack("Full")
        // Placeholder webp files with dummy contents bring the pack to 29 stickers.
        repeat(29) { File(pack, "2024010100%04d.webp".format(it)).writeText("x") }
        var started = 0
        // At 29 stickers a new sticker may still start, so the callback runs once.
        PacksUtils.createNewStickerFromPack(pack, activity) { started++ }
        assertEquals(1, started)
        // At 30 the next attempt throws CustomException carrying the pack-full message code.
        File(pack, "20240101009999.webp").writeText("x")
        try {
            PacksUtils.createNewStickerFromPack(pack, activity) { started++ }
            throw AssertionError("31st sticker started")
        } catch (e: CustomException) {
            assertEquals(R.string.pack_max_size_please_remove, e.messageCode)
        }
    }

    @Test
    fun renameMovesStickersMarkerAndEntryAndDeleteRemovesAll() {
        val old = createPack("Cats", animated = true)
        addSticker(old, "20240101000000", "😺")
        val id = json.getPackId("Cats")
        val renamed = createPack("Kittens")
        // The new folder exists before the move; afterwards the old folder is gone.
        PacksUtils.moveStickersToNewDirectory(renamed, old, activity)
        assertFalse(File(old).exists())
        // The pack keeps its id, its emojis and its animated marker, and is listed once under the
        // new path.
        assertEquals(id, json.getPackId("Kittens"))
        assertEquals(listOf("😺"), json.readAssignedEmojis(renamed))
        assertEquals(renamed, DataGetter.getWhatsAppPacks(activity, config.identifierStickerPackDirectory).single().title)
        assertEquals(config.animatedPackString, File(renamed, config.identifierStickerPackDirectory).readLines().first())

        // Deleting removes the folder and the index entry; getPackId then returns an empty string
        // for the name.
        PacksUtils.deleteStickerPack(renamed, activity)
        assertFalse(File(renamed).exists())
        assertEquals("", json.getPackId("Kittens"))
    }

    @Test
    fun emojisChangeAndAStickerLeavesTheIndex() {
        val pack = createPack("Cats")
        addSticker(pack, "20240101000000", "😺")
        val second = addSticker(pack, "20240101000001", "🐟", 100, 400)
        // Index 1 is the second sticker added, so only its emojis change.
        json.changeStickerEmojis(pack, 1, listOf("🐠", "🐡"))
        assertEquals(listOf("😺", "🐠🐡"), json.readAssignedEmojis(pack))
        // The index entry and the file are removed separately, each by its own call.
        json.removeStickerFromPack(pack, second.path)
        second.delete()
        assertEquals(listOf("😺"), json.readAssignedEmojis(pack))
    }

    @Test
    fun exportAsksWhatsAppForThePackThroughTheProvider() {
        // Export starts an activity with the enable-sticker-pack action, carrying the pack id, the
        // name and the provider authority from BuildConfig.
        PacksUtils.uploadPackToWhatsApp(activity, "Cats", "id-1")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", intent.action)
        assertEquals("id-1", intent.getStringExtra("sticker_pack_id"))
        assertEquals(BuildConfig.CONTENT_PROVIDER_AUTHORITY, intent.getStringExtra("sticker_pack_authority"))
        assertEquals("Cats", intent.getStringExtra("sticker_pack_name"))
    }
}
