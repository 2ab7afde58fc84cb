/*
 * Robolectric tests that drive MainActivity's packs tab and the app's start the way a user would,
 * by tapping RippleViews, pressing dialog buttons and building each started activity in turn with
 * its intent. Helpers write pack folders on disk and record their stickers through
 * JsonFileManager, which the tests read back to check emoji order. The main looper is advanced by
 * hand in small steps with real sleeps between them, so work running on other threads can finish
 * and post back. lastDone is shared by every done() call within one test instance and spaces added
 * stickers a second apart.
 */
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
import com.example.federico.stickercreator30.utility.ZipperPacks
import com.example.federico.stickercreator30.whatsAppStickers.myWhatsAppUtil.JsonFileManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import androidx.core.content.FileProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/** The packs tab's jobs, worked from MainActivity's pack menu and the app's start as a user does. */
@RunWith(NativeLibsTestRunner::class)
class PacksJobsTest {
    /** FileProvider keeps the roots of the first app it served in a static cache: each test has its own folders. */
    @Before
    fun freshFileProviderRoots() = (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()


    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use asks StorageUtils again; pack names are appended directly to the
     * returned string.
     */
    private val packs get() = StorageUtils.getPacksStorage(app)

    /**
     * Runs at least one pass even for tiny ms: each pass advances the main looper 50 ms of
     * simulated time, then sleeps 10 ms of real time so background threads can post their results
     * before the next pass.
     */
    private fun idle(ms: Long = 500) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }

    /** A tap on a RippleView: its listener runs once the ripple has been drawn to its end. */
    private fun tap(activity: Activity, id: Int, ripple: View = activity.findViewById(id)) {
        // ACTION_DOWN at time 0 and ACTION_UP at time 50, both at (5, 5) inside the view, make one
        // complete touch.
        ripple.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        ripple.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5f, 5f, 0))
        // Each draw advances the ripple; 100 passes carry it to its end so the listener fires, and
        // idle then runs whatever it posted.
        val canvas = Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888))
        repeat(100) { (ripple as RippleView).draw(canvas) }
        idle(300)
    }

    /**
     * Permissions are granted before setup so onCreate already sees them; the controller is
     * returned so a test can pause and resume the activity.
     */
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).also {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        it.setup()
        it.get().bottomAppBar.selectedItemId = R.id.bottom_navigation_packs
        idle()
    }

    /** The activity that this one started, as Android starts it. */
    private fun next(from: Activity): Activity {
        // Takes the next started intent off the shadow's queue, so each call consumes one; it
        // throws if nothing was started or the intent has no component.
        val intent = shadowOf(from).nextStartedActivity
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get().also { idle() }
    }

    /**
     * Height is two thirds of size: the default 300 gives 300x200 and 512 gives 512x341, so
     * pictures are never square; an existing file of the same name is overwritten.
     */
    private fun png(name: String, size: Int = 300) = File(app.cacheDir, name).also { file ->
        FileOutputStream(file).use { Bitmap.createBitmap(size, size * 2 / 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** A static pack as the app leaves it, one sticker for each emoji. */
    private fun pack(name: String, vararg emojis: String) = File(packs + name).also { folder ->
        folder.mkdirs()
        // The marker file named by MainActivityConfig is what makes the folder count as a pack.
        File(folder, MainActivityConfig().identifierStickerPackDirectory).writeText("identifing pack directory\n")
        // i is one digit, so the third emoji gets 20240101000002.webp; names stay 14 digits for at
        // most ten emojis.
        emojis.forEachIndexed { i, e -> addSticker(folder, "2024010100000$i.webp", e) }
    }

    /**
     * The PNG bytes are copied under a .webp name, then recorded in the JSON with the given emoji
     * and "me".
     */
    private fun addSticker(pack: File, name: String, emoji: String) {
        png(name, 512).copyTo(File(pack, name))
        JsonFileManager(app).addSticker(pack.path, name, listOf(emoji), "me", false)
    }

    /**
     * Returns the emojis in recorded order, which the assertions compare as lists.
     */
    private fun emojis(pack: File) = JsonFileManager(app).readAssignedEmojis(pack.path)
    /**
     * Matches by prefix of the trimmed resource string, so a shown text with more words after it
     * still counts.
     */
    private fun shows(activity: Activity, text: Int) =
        LaunchApp.shownTexts(activity.window.decorView).any { it.startsWith(activity.getString(text).trim()) }

    /**
     * The id 0 is unused because the pack item's own ripple view is passed.
     */
    private fun openPack(main: MainActivity, position: Int) =
        tap(main, 0, main.whatsAppGridView.getChildAt(position).findViewById(R.id.ripplePackItem))

    private fun clickSticker(grid: RecyclerView, position: Int, id: Int) = grid.getChildAt(position).findViewById<View>(id).performClick()

    /**
     * Wall-clock time of the last done(); 0 before the first, so the first call never waits.
     */
    private var lastDone = 0L

    /**
     * Types the emojis into the add sheet, taps done and waits until the sheet closes or refuses.
     * A pack's stickers are named by the second they are added in: one a second, as a user adds them.
     */
    private fun done(main: MainActivity, emojis: String) {
        // Waits for the next whole second: a done at 12.300 s makes the next one wait until 13.000
        // s.
        while (System.currentTimeMillis() / 1000 == lastDone / 1000) Thread.sleep(20)
        main.findViewById<EditText>(R.id.emojicon_edit_text).setText(emojis)
        val button = main.findViewById<View>(R.id.doneStickerAddTextView)
        button.performClick()
        val end = System.currentTimeMillis() + 10_000
        // Stops once the button is clickable again (a refusal), the add sheet has faded to alpha 0
        // (closed), or 10 s have passed; the do form idles at least once.
        do idle(50) while (!button.isClickable && main.findViewById<View>(R.id.addStickerToPackLayout).alpha != 0f && System.currentTimeMillis() < end)
        lastDone = System.currentTimeMillis()
        idle()
    }

    private fun pickFromGallery(main: MainActivity, picture: File) {
        // The pick must be a GET_CONTENT request; the file's Uri is then handed back as its
        // result.
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        idle()
    }

    /** Creates a pack from the packs tab's button. */
    private fun newPack(main: MainActivity, name: String) {
        // Reselects the packs tab so chooseImage acts on packs whichever tab is showing.
        main.bottomAppBar.selectedItemId = R.id.bottom_navigation_packs
        main.chooseImage.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Depth-first search that returns the first EditText in the dialog's view tree, or null.
        fun input(view: View): EditText? = view as? EditText
            ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { input(g.getChildAt(it)) } }
        input(dialog.window!!.decorView)!!.setText(name)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun fillAPackWithANewStickerAndFromEachSource() {
        // A var because the flow ends in a new MainActivity instance that replaces this one.
        var main = main().get()
        newPack(main, "Cats")
        shadowOf(main).nextStartedActivity // the WhatsApp guide, on the first pack
        openPack(main, 0)
        // a new sticker (the empty one), through the editor's end back to the pack
        tap(main, R.id.ripplePackLinearCreateSticker)
        main.findViewById<View>(R.id.imageSourceForEmptyStickerButton).performClick()
        // The empty sticker passes through four screens: the emoji bar, the border screen, one
        // more screen, then back to MainActivity.
        val emoji = next(main)
        emoji.onOptionsItemSelected(RoboMenuItem(R.id.actionEmojiBarForwardButton))
        val border = next(emoji)
        border.findViewById<View>(R.id.imageViewGalleryChoosen).performClick()
        border.onOptionsItemSelected(RoboMenuItem(R.id.actionBarWhiteBorderDoneButton))
        main = next(next(border)) as MainActivity
        done(main, "😺")
        // the user's sticker (the one just made), then a picture from the gallery
        tap(main, R.id.ripplePackLinearEdit)
        // Position 0 is the sticker just made, reused with new emojis.
        clickSticker(main.findViewById(R.id.stickersNestedGridView), 0, R.id.nestedStickerPackImageDrawee)
        done(main, "🐟🐠")
        tap(main, R.id.ripplePackLinearEdit)
        main.findViewById<View>(R.id.stickersGalleryOpenGalleryTextView).performClick()
        pickFromGallery(main, png("cat.png"))
        done(main, "🐱")
        assertEquals(listOf("😺", "🐟🐠", "🐱"), emojis(File(packs + "Cats")))
        for (sticker in File(packs + "Cats").listFiles { f -> f.name.endsWith(".webp") }!!)
            // A WebP file is a RIFF container: bytes 0 to 3 read RIFF and bytes 8 to 11 read WEBP,
            // with the size between.
            assertEquals("RIFFWEBP", sticker.readBytes().let { String(it, 0, 4) + String(it, 8, 4) })
        // a sticker from another pack of the same kind
        newPack(main, "Dogs")
        openPack(main, 1)
        tap(main, R.id.ripplePackLinearEdit)
        // Cats is the first row of the other packs list; its third sticker is the gallery cat.
        val cats = main.findViewById<ListView>(R.id.nestedPacksListView).getChildAt(0)
        clickSticker(cats.findViewById(R.id.nestedPackStickersRecycleView), 2, R.id.nestedStickerPackImageDrawee)
        done(main, "🐶")
        assertEquals(listOf("🐶"), emojis(File(packs + "Dogs")))
    }

    @Test
    fun packMenuChangesEmojisRemovesAndEditsASticker() {
        val cats = pack("Cats", "😀", "🐟", "🐱")
        val main = main().get()
        openPack(main, 0)
        val preview = main.previewStickersGridView
        // Position 1 is the fish sticker; the sheet opens holding its current emojis.
        clickSticker(preview, 1, R.id.stickerPreviewDrawee)
        assertEquals("🐟", main.findViewById<EditText>(R.id.emojicon_edit_text).text.toString())
        done(main, "🐠🐡")
        assertEquals(listOf("😀", "🐠🐡", "🐱"), emojis(cats))

        clickSticker(preview, 0, R.id.stickerPreviewDrawee)
        main.findViewById<View>(R.id.deleteStickerFromPackImageView).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(File(cats, "20240101000000.webp").exists())
        assertEquals(listOf("🐠🐡", "🐱"), emojis(cats))

        // edit: the eraser skips to the border screen, which rewrites the pack's webp
        val sticker = File(cats, "20240101000002.webp")
        val before = sticker.readBytes()
        clickSticker(preview, 1, R.id.stickerPreviewDrawee)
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
        // The source was 512x341 yet the rewritten sticker comes out 512x512.
        assertEquals(512 to 512, bounds.outWidth to bounds.outHeight)
        // The record must still hold exactly one pack, with image_data_version "2".
        assertEquals("2", JsonFileManager(app).packs().single().getString("image_data_version"))
        assertEquals(listOf("🐠🐡", "🐱"), emojis(cats))
    }

    @Test
    fun anEmptyStickerMadeFromABigPackCarriesTheWholeCount() {
        val cats = pack("Cats", "😀")
        // Twenty more files, 10 to 29, joined to the one recorded sticker: 21 expected, which
        // counts the files on disk rather than the one JSON entry.
        for (i in 10..29) png("full.png").copyTo(File(cats, "202401010000$i.webp"))
        val main = main().get()
        openPack(main, 0)
        tap(main, R.id.ripplePackLinearCreateSticker)
        main.findViewById<View>(R.id.imageSourceForEmptyStickerButton).performClick()
        assertEquals(21, shadowOf(main).nextStartedActivity.getIntExtra("stickers_in_pack", -1))
    }

    /** WhatsApp's whitelist provider, as WhatsApp answers: 1 for the packs it has added. */
    class WhatsAppWhitelist : ContentProvider() {
        val added = HashSet<String>()
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf("result")).apply { addRow(arrayOf(if (uri.getQueryParameter("identifier") in added) 1 else 0)) }
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun addToWhatsAppNeedsThreeStickersThenShowsAdded() {
        // The package and the provider's authority are registered so the app's whitelist query
        // resolves to this instance.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        val info = ProviderInfo().apply { authority = "com.whatsapp.provider.sticker_whitelist_check"; packageName = "com.whatsapp"; name = "W" }
        shadowOf(app.packageManager).addOrUpdateProvider(info)
        val whatsApp = Robolectric.buildContentProvider(WhatsAppWhitelist::class.java).create(info).get()
        val cats = pack("Cats", "😀", "🐟")
        val controller = main()
        val main = controller.get()
        openPack(main, 0)
        main.findViewById<View>(R.id.uploadToWhatsappBtn).performClick()
        idle()
        // With two stickers the refusal message shows and nothing is started.
        assertTrue(shows(main, R.string.at_least_three_stickers))
        assertEquals(null, shadowOf(main).nextStartedActivity)

        addSticker(cats, "20240101000009.webp", "🐱")
        // Reopened so the pack view picks up the third sticker.
        openPack(main, 0)
        val button = main.findViewById<TextView>(R.id.addToWhatsapp_textView)
        assertEquals(main.getString(R.string.add_to_whatsapp), button.text.toString())
        main.findViewById<View>(R.id.uploadToWhatsappBtn).performClick()
        val enable = shadowOf(main).nextStartedActivityForResult.intent
        val id = JsonFileManager(app).getPackId("Cats")
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", enable.action)
        assertEquals(id to "Cats", enable.getStringExtra("sticker_pack_id") to enable.getStringExtra("sticker_pack_name"))
        // WhatsApp reads the pack through the provider, adds it, and the user comes back
        val stickers = Uri.parse("content://${enable.getStringExtra("sticker_pack_authority")}/stickers/$id")
        // The app's own provider must serve all three stickers of the pack.
        app.contentResolver.query(stickers, null, null, null, null)!!.use { assertEquals(3, it.count) }
        whatsApp.added.add(id)
        shadowOf(main).receiveResult(enable, Activity.RESULT_OK, null)
        // The label is checked after pause and resume, when the app asks the whitelist again and
        // now gets 1.
        controller.pause().resume()
        idle(1000)
        assertEquals(main.getString(R.string.added_to_whatsapp), button.text.toString())
    }

    @Test
    fun sharedPackZipIsImportedThroughTheAppsStartOnce() {
        val cats = pack("Cats", "😀", "🐟", "🐱")
        val main = main().get()
        openPack(main, 0)
        tap(main, R.id.ripplePackLinearShare)
        val zip = File(StorageUtils.getSharedPacksDirectory(app), "stickers_share_Cats.zip")
        assertTrue(zip.exists())

        // on a phone without the pack
        cats.deleteRecursively()
        // Clears the JSON record too, so the import must rebuild it from the zip.
        JsonFileManager(app).resetJsonFile()
        val imported = LaunchApp.startApp(zip, "application/zip", 4) as MainActivity
        // Adapter titles are full folder paths, not pack names.
        assertEquals(listOf(cats.path), imported.whatsAppAdapterData().map { it.title })
        assertEquals(listOf("😀", "🐟", "🐱"), emojis(cats))

        // Sharing the same zip a second time must show the error and leave three webp files, with
        // no duplicates.
        val again = Intent(Intent.ACTION_SEND).setType("application/zip").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(zip))
        val splash = Robolectric.buildActivity(SplashActivity::class.java, again).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(shows(splash, R.string.problem_importing_shared_packs))
        assertEquals(3, cats.listFiles { f -> f.name.endsWith(".webp") }!!.size)
    }

    @Test
    fun aSharedPackIsImportedWithoutHoldingTheMainThread() {
        val sticker = File(pack("Cats", "😀"), "20240101000000.webp")
        // The zip holds the pack folder; the folder is then deleted so only the import can bring
        // the sticker back.
        val zip = File(app.cacheDir, "cats.zip").also { ZipperPacks().zipFileAtPath(sticker.parent!!, it.path) }
        sticker.parentFile!!.deleteRecursively()
        val share = Intent(Intent.ACTION_SEND).setType("application/zip").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(zip))
        Robolectric.buildActivity(SplashActivity::class.java, share).setup()
        var longest = 0L // the longest the main thread was held at a time
        val end = System.currentTimeMillis() + 10_000
        // Times each 100 ms looper step in real time; a step that held the main thread for 2 s or
        // more fails the test.
        while (!sticker.exists() && System.currentTimeMillis() < end) {
            val start = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            longest = maxOf(longest, System.currentTimeMillis() - start)
            Thread.sleep(20)
        }
        assertTrue(sticker.exists())
        assertTrue(longest < 2000)
    }

    @Test
    fun refusesStickersWithoutOrWithTooManyEmojisAndPastThirty() {
        val cats = pack("Cats", "😀")
        val main = main().get()
        openPack(main, 0)
        tap(main, R.id.ripplePackLinearEdit) // no other pack, no own sticker: straight to the gallery
        pickFromGallery(main, png("cat.png"))
        // Both an empty entry and three emojis are refused and leave the pack unchanged.
        for (typed in listOf("", "😺🐟🐱")) {
            done(main, typed)
            assertTrue(shows(main, R.string.emoji_problem_choose_different_please))
            assertEquals(listOf("😀"), emojis(cats))
            idle(1000)
        }
        main.findViewById<View>(R.id.cancelStickerAddTextView).performClick()
        clickSticker(main.previewStickersGridView, 0, R.id.stickerPreviewDrawee)
        done(main, "😺🐟🐱") // a sticker's emojis change within the same limit
        assertEquals(listOf("😀"), emojis(cats))
        main.findViewById<View>(R.id.cancelStickerAddTextView).performClick()

        // Clears earlier starts so the null checks below concern only these taps.
        shadowOf(main).clearNextStartedActivities()
        // Files 10 to 38 are 29 more, bringing the pack to 30.
        for (i in 10..38) png("full.png").copyTo(File(cats, "202401010000$i.webp"))
        for (button in listOf(R.id.ripplePackLinearCreateSticker, R.id.ripplePackLinearEdit)) {
            idle(1000)
            openPack(main, 0)
            tap(main, button)
            // Both buttons refuse: the message shows, the source chooser stays hidden and no
            // activity starts.
            assertTrue(shows(main, R.string.pack_max_size_please_remove))
            assertEquals(View.GONE, main.findViewById<View>(R.id.chooseSourceFromStickerLayout).visibility)
            assertEquals(null, shadowOf(main).nextStartedActivity)
        }
    }
}
