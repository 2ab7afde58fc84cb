package com.example.federico.stickercreator30.whatsapp_stuff

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import com.example.federico.stickercreator30.BuildConfig
import com.example.federico.stickercreator30.utility.DataGetter
import com.example.federico.stickercreator30.utility.MainActivityConfig
import com.example.federico.stickercreator30.utility.StorageUtils
import com.example.federico.stickercreator30.utility.ZipperPacks
import com.example.federico.stickercreator30.whatsAppStickers.myWhatsAppUtil.JsonFileManager
import com.example.federico.stickercreator30.whatsAppStickers.myWhatsAppUtil.PackSharer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The pack index and folders as WhatsApp (through the provider) and a shared zip see them. */
@RunWith(RobolectricTestRunner::class)
class StickerContentProviderTest {

    private lateinit var activity: Activity
    private val config = MainActivityConfig()

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /** A pack folder as the app leaves it: marker, 512×512 webp stickers, tray, index entry. */
    private fun makePack(name: String, emojis: List<List<String>>, animated: Boolean = false): String {
        val folder = File(StorageUtils.getPacksStorage(activity) + name).apply { mkdirs() }
        File(folder, config.identifierStickerPackDirectory)
            .writeText(if (animated) config.animatedPackString else "identifing pack directory")
        val bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888).apply { eraseColor(0xff3366cc.toInt()) }
        FileOutputStream(File(folder, "tray.png")).use {
            Bitmap.createScaledBitmap(bitmap, 96, 96, true).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        emojis.forEachIndexed { i, e ->
            FileOutputStream(File(folder, "2024010100000$i.webp")).use { bitmap.compress(Bitmap.CompressFormat.WEBP_LOSSY, 80, it) }
            JsonFileManager(activity).addSticker(folder.path, "2024010100000$i.webp", e, "me", animated)
        }
        return folder.path
    }

    private fun query(path: String) = activity.contentResolver.query(
        Uri.parse("content://${BuildConfig.CONTENT_PROVIDER_AUTHORITY}/$path"), null, null, null, null)!!

    @Test
    fun whatsAppReadsPacksStickersAndFiles() {
        val cats = makePack("Cats", listOf(listOf("😀"), listOf("😺", "❤"), listOf("🐟")))
        makePack("Dogs", listOf(listOf("🐶"), listOf("🦴"), listOf("🐾")), animated = true)
        val catsId = JsonFileManager(activity).getPackId("Cats")
        // as MainActivity.refreshProvider reloads the provider once a pack changed
        val client = activity.contentResolver.acquireContentProviderClient(BuildConfig.CONTENT_PROVIDER_AUTHORITY)!!
        (client.localContentProvider as StickerContentProvider).initResolver()

        query("metadata").use { assertEquals(2, it.count) }
        query("metadata/$catsId").use {
            assertTrue(it.moveToFirst())
            assertEquals("Cats", it.getString(it.getColumnIndexOrThrow("sticker_pack_name")))
            assertEquals("tray.png", it.getString(it.getColumnIndexOrThrow("sticker_pack_icon")))
            assertEquals(0, it.getInt(it.getColumnIndexOrThrow("animated_sticker_pack")))
        }
        query("stickers/$catsId").use {
            assertEquals(3, it.count)
            it.moveToPosition(1)
            assertEquals("20240101000001.webp", it.getString(it.getColumnIndexOrThrow("sticker_file_name")))
            assertEquals("😺,❤", it.getString(it.getColumnIndexOrThrow("sticker_emoji")))
        }
        for (file in listOf("20240101000001.webp", "tray.png")) {
            val uri = Uri.parse("content://${BuildConfig.CONTENT_PROVIDER_AUTHORITY}/stickers_asset/$catsId/$file")
            val bytes = activity.contentResolver.openAssetFileDescriptor(uri, "r")!!.createInputStream().use { it.readBytes() }
            assertArrayEquals(File(cats, file).readBytes(), bytes)
        }
        val marker = Uri.parse("content://${BuildConfig.CONTENT_PROVIDER_AUTHORITY}/stickers_asset/$catsId/${config.identifierStickerPackDirectory}")
        assertNull(activity.contentResolver.openAssetFileDescriptor(marker, "r"))
    }

    @Test
    fun validatorRefusesTooFewStickersAndTooManyEmojis() {
        makePack("Two", listOf(listOf("😀"), listOf("😀")))
        makePack("Chatty", listOf(listOf("😀"), listOf("😀", "😁", "😂", "🤣"), listOf("😀")))
        makePack("Fine", listOf(listOf("😀"), listOf("😁", "😂", "🤣"), listOf("😀")))
        val packs = StickerPackLoader.fetchStickerPacks(activity).associateBy { it.name }
        StickerPackValidator.verifyStickerPackValidity(activity, packs.getValue("Fine"))
        for (name in listOf("Two", "Chatty")) try {
            StickerPackValidator.verifyStickerPackValidity(activity, packs.getValue(name))
            throw AssertionError("$name accepted")
        } catch (expected: IllegalStateException) {
        }
    }

    @Test
    fun sharedZipComesBackAsTheSamePackUnderANewId() {
        val path = makePack("Cats", listOf(listOf("😀"), listOf("😺", "❤"), listOf("🐟")), animated = true)
        val oldId = JsonFileManager(activity).getPackId("Cats")
        PackSharer(activity).sharePack(path)
        val zip = File(StorageUtils.getSharedPacksDirectory(activity), "stickers_share_Cats.zip")
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)

        // received back, as SplashActivity imports it: unzip into tmp, copy into the packs, register
        File(path).deleteRecursively()
        val unzipped = File(ZipperPacks().unzip(zip, File(StorageUtils.getTmpDirectory(activity))))
        assertEquals("Cats", unzipped.name)
        unzipped.copyRecursively(File(path))
        JsonFileManager(activity).insertImportedPack(path)

        val json = JsonFileManager(activity)
        assertTrue(json.getPackId("Cats").let { it != "" && it != oldId })
        assertEquals(listOf("😀", "😺❤", "🐟"), json.readAssignedEmojis(path))
        assertEquals(path, DataGetter.getWhatsAppPacks(activity, config.identifierStickerPackDirectory).single().title)
        assertEquals(config.animatedPackString, File(path, config.identifierStickerPackDirectory).readLines().first())
    }

    @Test
    fun unzipRefusesAnEntryOutsideTheTargetFolder() {
        val zip = File(activity.cacheDir, "evil.zip")
        ZipOutputStream(FileOutputStream(zip)).use {
            it.putNextEntry(ZipEntry("Pack/a.webp")); it.write(1); it.closeEntry()
            it.putNextEntry(ZipEntry("../../escaped.txt")); it.write(2); it.closeEntry()
        }
        val target = File(activity.cacheDir, "in/out").apply { mkdirs() }
        assertEquals(File(target, "Pack").path, ZipperPacks().unzip(zip, target))
        assertTrue(File(target, "Pack/a.webp").exists())
        assertFalse(File(activity.cacheDir, "escaped.txt").exists())
    }

    @Test
    fun repairRebuildsALostEntryAndResetEmptiesTheIndex() {
        val path = makePack("Cats", listOf(listOf("😀"), listOf("😺")), animated = true)
        makePack("Dogs", listOf(listOf("🐶")))
        File(StorageUtils.getPacksStorage(activity) + JsonFileManager.INDEX_FILE_NAME).writeText("""{"sticker_packs":[]}""")
        val json = JsonFileManager(activity)
        json.repairPacks(activity)
        assertTrue(json.getPackId("Cats") != "")
        assertEquals(listOf("", ""), json.readAssignedEmojis(path))
        val cats = StickerPackLoader.fetchStickerPacks(activity).single { it.name == "Cats" }
        assertTrue(cats.animatedStickerPack)
        assertEquals("tray.png", cats.trayImageFile)

        json.resetJsonFile()
        assertEquals("", json.getPackId("Cats"))
        assertEquals("", json.getPackId("Dogs"))
    }
}
