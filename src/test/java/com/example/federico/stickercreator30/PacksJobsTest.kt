package com.example.federico.stickercreator30

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.andexert.library.RippleView
import com.example.federico.stickercreator30.utility.MainActivityConfig
import com.example.federico.stickercreator30.utility.StorageUtils
import com.example.federico.stickercreator30.whatsAppStickers.myWhatsAppUtil.JsonFileManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/** The packs tab's jobs, worked from MainActivity's pack menu and the app's start as a user does. */
@RunWith(NativeLibsTestRunner::class)
class PacksJobsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val packs get() = StorageUtils.getPacksStorage(app)

    private fun idle(ms: Long = 500) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }

    /** A tap on a RippleView: its listener runs once the ripple has been drawn to its end. */
    private fun tap(main: Activity, id: Int, view: View = main.findViewById(id)) {
        val ripple = view as RippleView
        val t = SystemClock.uptimeMillis()
        ripple.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        ripple.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
        val canvas = Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888))
        repeat(100) { ripple.draw(canvas) }
        idle(300)
    }

    private fun main(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle() }
    }

    /** The activity that this one started, as Android starts it. */
    private fun next(from: Activity): Activity {
        val intent = shadowOf(from).nextStartedActivity
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get().also { idle() }
    }

    private fun png(name: String, size: Int = 300): File = File(app.cacheDir, name).also { file ->
        FileOutputStream(file).use { Bitmap.createBitmap(size, size * 2 / 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** A static pack as the app leaves it, with one 512×512 sticker for each emoji. */
    private fun pack(name: String, vararg emojis: String): File {
        val folder = File(packs + name).apply { mkdirs() }
        File(folder, MainActivityConfig().identifierStickerPackDirectory).writeText("identifing pack directory\n")
        emojis.forEachIndexed { i, e ->
            png("2024010100000$i.webp", 512).copyTo(File(folder, "2024010100000$i.webp"))
            JsonFileManager(app).addSticker(folder.path, "2024010100000$i.webp", listOf(e), "me", false)
        }
        return folder
    }

    private fun emojis(pack: File) = JsonFileManager(app).readAssignedEmojis(pack.path)
    private fun shows(activity: Activity, text: Int) =
        LaunchApp.shownTexts(activity.window.decorView).any { it.startsWith(activity.getString(text).trim()) }

    /** Opens the pack menu of the pack shown in the grid at position. */
    private fun openPack(main: MainActivity, position: Int) {
        tap(main, 0, main.whatsAppGridView.getChildAt(position).findViewById(R.id.ripplePackItem))
        idle()
    }

    /** Types the emojis into the add sheet and taps done. */
    private fun done(main: MainActivity, emojis: String) {
        main.findViewById<EditText>(R.id.emojicon_edit_text).setText(emojis)
        main.findViewById<View>(R.id.doneStickerAddTextView).performClick()
        idle()
    }

    private fun pickFromGallery(main: MainActivity, picture: File) {
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        idle()
    }

    /** Creates a pack from the packs tab's button. */
    private fun newPack(main: MainActivity, name: String) {
        main.bottomAppBar.selectedItemId = R.id.bottom_navigation_packs
        main.chooseImage.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        editText(dialog.window!!.decorView)!!.setText(name)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun editText(view: View): EditText? = view as? EditText
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { editText(g.getChildAt(it)) } }

    @Test
    fun fillAPackWithANewStickerAndFromEachSource() {
        var main = main()
        newPack(main, "Cats")
        shadowOf(main).nextStartedActivity // the WhatsApp guide, on the first pack
        openPack(main, 0)
        // a new sticker from the gallery goes into the editor for this pack
        tap(main, R.id.ripplePackLinearCreateSticker)
        main.findViewById<View>(R.id.imageSorceForStickerGalleryButton).performClick()
        pickFromGallery(main, png("cat.png"))
        main.findViewById<View>(R.id.formCropChooseLayout).performClick()
        val crop = shadowOf(main).nextStartedActivity
        assertEquals(CropFormActivity::class.java.name, crop.component!!.className)
        assertEquals(packs + "Cats", crop.getStringExtra("pack_name"))
        // an empty sticker, through the editor's end back to the pack
        tap(main, R.id.ripplePackLinearCreateSticker)
        main.findViewById<View>(R.id.imageSourceForEmptyStickerButton).performClick()
        val emoji = next(main)
        emoji.onOptionsItemSelected(RoboMenuItem(R.id.actionEmojiBarForwardButton))
        val border = next(emoji)
        border.findViewById<View>(R.id.imageViewGalleryChoosen).performClick()
        border.onOptionsItemSelected(RoboMenuItem(R.id.actionBarWhiteBorderDoneButton))
        main = next(next(border)) as MainActivity
        done(main, "😺")
        // the user's sticker (the one just made), then a picture from the gallery
        tap(main, R.id.ripplePackLinearEdit)
        main.findViewById<RecyclerView>(R.id.stickersNestedGridView).getChildAt(0)
            .findViewById<View>(R.id.nestedStickerPackImageDrawee).performClick()
        done(main, "🐟🐠")
        tap(main, R.id.ripplePackLinearEdit)
        main.findViewById<View>(R.id.stickersGalleryOpenGalleryTextView).performClick()
        pickFromGallery(main, png("cat.png"))
        done(main, "🐱")

        val cats = File(packs + "Cats")
        assertEquals(listOf("😺", "🐟🐠", "🐱"), emojis(cats))
        for (sticker in cats.listFiles { f -> f.name.endsWith(".webp") }!!) {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(sticker.path, bounds)
            assertEquals(512 to 512, bounds.outWidth to bounds.outHeight)
        }
        // a sticker from another pack of the same kind
        newPack(main, "Dogs")
        openPack(main, 1)
        tap(main, R.id.ripplePackLinearEdit)
        main.findViewById<ListView>(R.id.nestedPacksListView).getChildAt(0)
            .findViewById<RecyclerView>(R.id.nestedPackStickersRecycleView).getChildAt(2)
            .findViewById<View>(R.id.nestedStickerPackImageDrawee).performClick()
        done(main, "🐶")
        assertEquals(listOf("🐶"), emojis(File(packs + "Dogs")))
    }

    @Test
    fun packMenuChangesEmojisRemovesAndEditsASticker() {
        val cats = pack("Cats", "😀", "🐟", "🐱")
        val main = main()
        openPack(main, 0)
        val preview = main.previewStickersGridView
        preview.getChildAt(1).findViewById<View>(R.id.stickerPreviewDrawee).performClick()
        assertEquals("🐟", main.findViewById<EditText>(R.id.emojicon_edit_text).text.toString())
        done(main, "🐠🐡")
        assertEquals(listOf("😀", "🐠🐡", "🐱"), emojis(cats))

        preview.getChildAt(0).findViewById<View>(R.id.stickerPreviewDrawee).performClick()
        main.findViewById<View>(R.id.deleteStickerFromPackImageView).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(File(cats, "20240101000000.webp").exists())
        assertEquals(listOf("🐠🐡", "🐱"), emojis(cats))

        // edit: through the eraser, skipping to the border screen, which rewrites the pack's webp
        val sticker = File(cats, "20240101000002.webp")
        val before = sticker.readBytes()
        preview.getChildAt(1).findViewById<View>(R.id.stickerPreviewDrawee).performClick()
        main.findViewById<View>(R.id.editStickerFromPackImageView).performClick()
        val erase = next(main)
        erase.onOptionsItemSelected(RoboMenuItem(R.id.actionBarSkipOffsetButton))
        erase.findViewById<View>(R.id.nextBordermageView1).performClick()
        idle()
        val border = next(erase)
        border.findViewById<View>(R.id.imageViewGalleryChoosen).performClick()
        border.onOptionsItemSelected(RoboMenuItem(R.id.actionBarWhiteBorderDoneButton))
        next(next(border))
        assertFalse(before.contentEquals(sticker.readBytes()))
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(sticker.path, bounds)
        assertEquals(512 to 512, bounds.outWidth to bounds.outHeight)
        assertEquals("2", JsonFileManager(app).packs().single().getString("image_data_version"))
        assertEquals(listOf("🐠🐡", "🐱"), emojis(cats))
    }

    /** WhatsApp's whitelist provider, as WhatsApp answers it: packs it has added give result 1. */
    class WhatsAppWhitelist : ContentProvider() {
        val added = HashSet<String>()
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = MatrixCursor(arrayOf("result")).apply {
            addRow(arrayOf(if (uri.getQueryParameter("authority") == BuildConfig.CONTENT_PROVIDER_AUTHORITY
                && uri.getQueryParameter("identifier") in added) 1 else 0))
        }
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun addToWhatsAppNeedsThreeStickersThenShowsAdded() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        val info = ProviderInfo().apply { authority = "com.whatsapp.provider.sticker_whitelist_check"; packageName = "com.whatsapp"; name = "Whitelist" }
        shadowOf(app.packageManager).addOrUpdateProvider(info)
        val whatsApp = Robolectric.buildContentProvider(WhatsAppWhitelist::class.java).create(info).get()
        val cats = pack("Cats", "😀", "🐟")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        idle()
        openPack(main, 0)
        main.findViewById<View>(R.id.uploadToWhatsappBtn).performClick()
        idle()
        assertTrue(shows(main, R.string.at_least_three_stickers))
        assertEquals(null, shadowOf(main).nextStartedActivity)

        png("third.png", 512).copyTo(File(cats, "20240101000009.webp"))
        JsonFileManager(app).addSticker(cats.path, "20240101000009.webp", listOf("🐱"), "me", false)
        openPack(main, 0)
        val text = main.findViewById<TextView>(R.id.addToWhatsapp_textView)
        assertEquals(main.getString(R.string.add_to_whatsapp), text.text.toString())
        main.findViewById<View>(R.id.uploadToWhatsappBtn).performClick()
        val enable = shadowOf(main).nextStartedActivityForResult.intent
        val id = JsonFileManager(app).getPackId("Cats")
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", enable.action)
        assertEquals(id, enable.getStringExtra("sticker_pack_id"))
        assertEquals(BuildConfig.CONTENT_PROVIDER_AUTHORITY, enable.getStringExtra("sticker_pack_authority"))
        assertEquals("Cats", enable.getStringExtra("sticker_pack_name"))
        // WhatsApp reads the pack through the provider, adds it, and the user comes back
        val provider = "content://" + BuildConfig.CONTENT_PROVIDER_AUTHORITY
        app.contentResolver.query(Uri.parse("$provider/stickers/$id"), null, null, null, null)!!.use { assertEquals(3, it.count) }
        whatsApp.added.add(id)
        shadowOf(main).receiveResult(enable, Activity.RESULT_OK, null)
        controller.pause().resume()
        idle(1000)
        assertEquals(main.getString(R.string.added_to_whatsapp), text.text.toString())
    }

    @Test
    fun sharedPackZipIsImportedThroughTheAppsStartOnce() {
        val cats = pack("Cats", "😀", "🐟", "🐱")
        val main = main()
        openPack(main, 0)
        tap(main, R.id.ripplePackLinearShare)
        val share = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/zip", share.type)
        val zip = File(StorageUtils.getSharedPacksDirectory(app), "stickers_share_Cats.zip")
        assertTrue(zip.exists())

        // on a phone without the pack
        cats.deleteRecursively()
        JsonFileManager(app).resetJsonFile()
        val imported = LaunchApp.startApp(zip, "application/zip", 4) as MainActivity
        assertEquals(listOf(cats.path), imported.whatsAppAdapterData().map { it.title })
        assertEquals(listOf("😀", "🐟", "🐱"), emojis(cats))
        assertTrue(JsonFileManager(app).getPackId("Cats") != "")

        val again = Intent(Intent.ACTION_SEND).setType("application/zip").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(zip))
        val splash = Robolectric.buildActivity(SplashActivity::class.java, again).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(shows(splash, R.string.problem_importing_shared_packs))
        assertEquals(3, File(cats.path).listFiles { f -> f.name.endsWith(".webp") }!!.size)
    }
}
