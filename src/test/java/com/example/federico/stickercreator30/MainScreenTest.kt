/*
 * Exercises the main screen end to end: start-up import of old folders, opening a shared PNG or
 * GIF, the stickers tab's rename, edit, export, share and delete, refused names, the packs tab's
 * create, preview, rename and delete, and the options menu. Each test writes files into the app's
 * storage first and then starts the app through LaunchApp.startApp, so the launcher activity runs
 * as it would on a device. Results are read both from the file system and from shown texts and
 * adapters. Helpers do what the UI toolkit would do off-screen: ripple completion is invoked
 * through reflection, dialogs are answered by finding their fields, and idle lets background
 * results arrive. A @Before empties FileProvider's static root cache and an @After clears the
 * cloud-folder system property, since both live beyond a single test.
 */
package com.example.federico.stickercreator30

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.andexert.library.RippleView
import com.example.federico.stickercreator30.guide_slides.WhatsAppPackGuideActivity
import com.example.federico.stickercreator30.utility.MainActivityConfig
import com.example.federico.stickercreator30.utility.PacksUtils
import com.example.federico.stickercreator30.utility.StorageUtils
import com.example.federico.stickercreator30.whatsAppStickers.myWhatsAppUtil.JsonFileManager
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import androidx.core.content.FileProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.IIOImage
import javax.imageio.ImageIO

/** The main screen's jobs, from the app's start as a new user meets them. */
@RunWith(NativeLibsTestRunner::class)
class MainScreenTest {
    /** FileProvider keeps the roots of the first app it served in a static cache: each test has its own folders. */
    @Before
    fun freshFileProviderRoots() = (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    /**
     * The packs test points the app at a cloud folder through this JVM-wide property; clearing it
     * keeps that folder from reaching later tests.
     */
    @After
    fun defaultCloud() { System.clearProperty("stickercreator.cloud.dir") }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use recomputes the directory and creates it if missing; tests write
     * stickers into it before the app starts.
     */
    private val stickers get() = StorageUtils.getStickersDirectory(app).apply { mkdirs() }

    /** Runs the main looper for ms of real time too, so work that comes back from IO threads lands. */
    private fun idle(ms: Long = 0) {
        val end = System.currentTimeMillis() + ms
        // Uses 20 ms virtual steps with 5 ms real sleeps; with ms = 0 it still runs one step.
        do { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(5) } while (System.currentTimeMillis() < end)
    }
    /**
     * Reads the application's shadow, so it sees activities started by any activity; each call
     * consumes one intent, and null means none are queued.
     */
    private fun next(): Intent? = shadowOf(app).nextStartedActivity
    private fun texts(main: MainActivity) = LaunchApp.shownTexts(main.window.decorView)
    /**
     * Writes a 40×30 PNG after creating the parent folders, and returns the same file so calls can
     * be chained.
     */
    private fun png(file: File) = file.apply { parentFile!!.mkdirs() }.outputStream().use {
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.let { file }

    /**
     * Storage permissions are granted before the launch, so the start-up work already runs with
     * them.
     */
    private fun start(): MainActivity {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val main = LaunchApp.startApp(seconds = 2) as MainActivity
        // Drains the intents queued during start-up, so a later next() sees only what the test
        // itself caused.
        while (next() != null) Unit
        return main
    }

    /** RippleView calls its complete listener from onDraw at the end of its animation: do as it does. */
    private fun ripple(view: View) {
        // Reads the private listener field and calls it directly; if no listener was set, the cast
        // of null throws and the test fails.
        val field = RippleView::class.java.getDeclaredField("onCompletionListener").apply { isAccessible = true }
        (field.get(view) as RippleView.OnRippleCompleteListener).onComplete(view as RippleView)
        idle(500)
    }

    /**
     * Pre-order search: the root wins over its children, and the first match in child order is
     * returned.
     */
    private fun <T : View> find(root: View, type: Class<T>): T? = when {
        type.isInstance(root) -> type.cast(root)
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), type) }
        else -> null
    }

    /** Types the name into the dialog that is open and presses OK. */
    private fun answer(name: String, animated: Boolean = false) {
        // Takes the latest dialog shown anywhere, so it must run right after the action that opens
        // the dialog.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        find(dialog.window!!.decorView, EditText::class.java)!!.setText(name)
        // The !! makes a dialog without the animated switch fail the test when animated is true.
        if (animated) find(dialog.window!!.decorView, SwitchMaterial::class.java)!!.isChecked = true
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick()
        idle(600)
    }

    /**
     * Rows are the grid's current child views, so only rows that are laid out count.
     */
    private fun rows(grid: ViewGroup) = (0 until grid.childCount).map { grid.getChildAt(it) }
    private fun stickerRows(main: MainActivity) = rows(main.gridView).map { it.findViewById<TextView>(R.id.textViewStickerPath).text.toString() }
    private fun packRow(main: MainActivity, name: String) =
        rows(main.whatsAppGridView).first { it.findViewById<TextView>(R.id.stickerPackNametextView).text == name }

    private fun openStickerMenu(main: MainActivity, name: String) {
        // The name must be listed; otherwise indexOf gives -1 and indexing the rows throws.
        rows(main.gridView)[stickerRows(main).indexOf(name)].findViewById<View>(R.id.rippleImageGridView).performClick()
        idle(300)
    }

    /**
     * Presses the action button of the showing snackbar; the delete rounds use it to undo.
     */
    private fun undoSnackbar(main: MainActivity) =
        main.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()

    /**
     * Builds a pack on disk without the UI. It creates a folder under the pack storage and calls
     * createStickerPack with the same identifier name and text that the import test writes by
     * hand. It then converts one PNG into the pack and adds its JSON entry, with the emojis typed
     * into a throwaway EditText. A bare Activity serves as the context these helpers take.
     */
    private fun addPackWithSticker(name: String, emojis: String): File {
        val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val pack = File(StorageUtils.getPacksStorage(app) + name).apply { mkdirs() }
        PacksUtils.createStickerPack(pack, MainActivityConfig().identifierStickerPackDirectory, "identifing pack directory")
        // A fixed file name lets the rename step look for the same sticker under the renamed
        // folder.
        val sticker = File(pack, "20240101000000.webp")
        val written = PacksUtils.addStickerToPack(pack.path, activity, Uri.fromFile(png(File(app.cacheDir, "s.png"))), sticker, null, false)
        PacksUtils.jsonStuff(sticker, written, activity, EditText(activity).apply { setText(emojis) },
            JsonFileManager.INDEX_FILE_NAME, pack.path, "me", false)
        return pack
    }

    /**
     * Writes a three-frame 16×16 GIF with ImageIO's GIF writer; prepareWriteSequence and
     * endWriteSequence must bracket the frames.
     */
    private fun gif(file: File) = file.apply {
        val writer = ImageIO.getImageWritersByFormatName("gif").next()
        ImageIO.createImageOutputStream(this).use { out ->
            writer.output = out
            writer.prepareWriteSequence(null)
            repeat(3) { writer.writeToSequence(IIOImage(BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), null, null), null) }
            writer.endWriteSequence()
        }
    }

    @Test
    fun startImportsTheOldFoldersAndASharedImageOrGifOpensTheCropChoice() {
        // Lays out old data: a sticker and an ImportedEmojis folder under the app's external data
        // folder, and a folder at the storage root holding the pack identifier file.
        val old = File(Environment.getExternalStorageDirectory(), "Android/data/${app.packageName}/StickersCreator")
        png(File(old, "old.png"))
        File(old, "ImportedEmojis").mkdirs()
        File(Environment.getExternalStorageDirectory(), "OldPack").apply { mkdirs() }
            .resolve(MainActivityConfig().identifierStickerPackDirectory).writeText("identifing pack directory")

        val main = start()
        // The old sticker ends up in the current stickers folder and is listed. The marked folder
        // is listed as a pack, and its name is not among the shown texts.
        assertTrue(File(stickers, "old.png").exists())
        assertTrue(texts(main).contains("old.png"))
        assertFalse(texts(main).contains("OldPack"))
        assertEquals(listOf("OldPack"), main.whatsAppAdapterData().map { File(it.title).name })

        // A share intent with a PNG shows the crop choice on the splash, and choosing the shape
        // crop hands CropFormActivity a path ending in the shared file's name.
        val splash = LaunchApp.startApp(png(File(app.cacheDir, "cat.png")), "image/png", 2)
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.chooseCropLayoutSplash).visibility)
        splash.findViewById<View>(R.id.formCropChooseLayoutSplash).performClick()
        idle(300)
        next()!!.let {
            assertEquals(CropFormActivity::class.java.name, it.component!!.className)
            assertTrue(it.getStringExtra("imagePath")!!.endsWith("cat.png"))
        }

        // A GIF shows the image-source layout instead, and smart cut on a frame hands CropActivity
        // a Uri whose file exists.
        val gifSplash = LaunchApp.startApp(gif(File(app.cacheDir, "dance.gif")), "image/gif", 2)
        assertEquals(View.VISIBLE, gifSplash.findViewById<View>(R.id.chooseImageSourceLayout).visibility)
        gifSplash.findViewById<View>(R.id.smartCutFrameChooseLayout).performClick()
        idle(300)
        next()!!.let {
            assertEquals(CropActivity::class.java.name, it.component!!.className)
            assertTrue(File(Uri.parse(it.getStringExtra("imagePath")).path!!).exists())
        }
    }

    @Test
    fun stickersTabRenamesEditsExportsSharesAndDeletesASticker() {
        // Two stickers are listed as a.png, then b.png.
        png(File(stickers, "a.png")); png(File(stickers, "b.png"))
        val main = start()
        assertEquals(listOf("a.png", "b.png"), stickerRows(main))

        openStickerMenu(main, "a.png")
        main.findViewById<View>(R.id.stickerPathTextView).performClick()
        // The answer "cat" has no extension, yet the file becomes cat.png and a.png is gone.
        answer("cat")
        assertTrue(File(stickers, "cat.png").exists())
        assertFalse(File(stickers, "a.png").exists())

        openStickerMenu(main, "cat.png")
        // Edit starts EraseActivity with the sticker's path and a Uri whose file exists.
        ripple(main.findViewById(R.id.rippleLinearEdit))
        next()!!.let {
            assertEquals(EraseActivity::class.java.name, it.component!!.className)
            assertEquals(File(stickers, "cat.png").path, it.getStringExtra("fileName"))
            assertTrue(File(Uri.parse(it.getStringExtra("choosenBitmap")).path!!).exists())
        }

        openStickerMenu(main, "cat.png")
        // The Out folder is created first so the chooser lists "Out/"; it is picked by item click,
        // and OK copies the sticker there.
        File(Environment.getExternalStorageDirectory(), "Out").mkdirs()
        ripple(main.findViewById(R.id.rippleLinearExport))
        val chooser = ShadowDialog.getLatestDialog() as AlertDialog
        find(chooser.window!!.decorView, ListView::class.java)!!.let { list ->
            list.performItemClick(null, (0 until list.count).first { list.getItemAtPosition(it) == "Out/" }, 0) }
        chooser.getButton(Dialog.BUTTON_POSITIVE).performClick()
        idle(300)
        assertTrue(File(Environment.getExternalStorageDirectory(), "Out/cat.png").exists())

        openStickerMenu(main, "cat.png")
        ripple(main.findViewById(R.id.rippleLinearShare))
        // Share starts a chooser wrapping an ACTION_SEND. Reading its stream Uri through the
        // content resolver must return as many bytes as the file holds, which needs FileProvider
        // roots for this app.
        val send = next()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(File(stickers, "cat.png").length(), app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }.size.toLong())

        // Delete drops the row at once. With undo the file and row come back. Without undo the
        // file is gone once 4 s of idling have passed, and one row remains.
        for (undo in listOf(true, false)) {
            openStickerMenu(main, "b.png")
            ripple(main.findViewById(R.id.rippleLinearDelete))
            assertEquals(1, stickerRows(main).size)
            if (undo) undoSnackbar(main)
            idle(4000)
            assertEquals(undo, File(stickers, "b.png").exists())
            assertEquals(if (undo) 2 else 1, stickerRows(main).size)
        }
    }

    @Test
    fun refusedNamesLeaveStickersAndPacksAsTheyWere() {
        png(File(stickers, "a.png")); png(File(stickers, "b.png"))
        File(StorageUtils.getPacksStorage(app), "Cats").mkdirs()
        val main = start()
        // Refused names are an existing name, with and without its extension, and an empty name.
        // Each leaves a.png in place and shows the refusal text.
        for (name in listOf("b", "b.png", "")) {
            openStickerMenu(main, "a.png")
            main.findViewById<View>(R.id.stickerPathTextView).performClick()
            answer(name)
            assertTrue(File(stickers, "a.png").exists())
            assertTrue(texts(main).contains(main.getString(R.string.notvalid_sticker_rename)))
            idle(2000)
        }
        main.bottomAppBar.selectedItemId = R.id.bottom_navigation_packs
        // Refused pack names are empty, an existing pack, a name with a dot and one with a slash.
        // After each, Cats is still the only folder. No settings are written in this test, and the
        // dialog shows no animated switch.
        for (name in listOf("", "Cats", "a.b", "a/b")) {
            main.chooseImage.performClick()
            assertNull(find(ShadowDialog.getLatestDialog().window!!.decorView, SwitchMaterial::class.java))
            answer(name)
            assertEquals(listOf("Cats"), File(StorageUtils.getPacksStorage(app)).list()!!.filter { File(StorageUtils.getPacksStorage(app), it).isDirectory })
        }
    }

    @Test
    fun packsTabCreatesPreviewsRenamesAndDeletesPacks() {
        // Dogs is built on disk before start, with one sticker and 🐶 as its emojis.
        addPackWithSticker("Dogs", "🐶")
        // A cloud folder whose settings.json sets animatedEnabled, chosen through the system
        // property, lets the create dialog offer the animated switch.
        File(app.filesDir, "cloud/data").apply { mkdirs() }.resolve("settings.json").writeText("{\"animatedEnabled\": true}")
        System.setProperty("stickercreator.cloud.dir", File(app.filesDir, "cloud").path)
        val main = start()
        main.bottomAppBar.selectedItemId = R.id.bottom_navigation_packs
        main.chooseImage.performClick()
        answer("Cats", animated = true)
        // Creating the first pack starts WhatsAppPackGuideActivity, and only Cats shows the
        // animated marker.
        assertEquals(WhatsAppPackGuideActivity::class.java.name, next()!!.component!!.className)
        idle(300)
        assertEquals(View.VISIBLE, packRow(main, "Cats").findViewById<View>(R.id.stickerIsAnimated).visibility)
        assertEquals(View.GONE, packRow(main, "Dogs").findViewById<View>(R.id.stickerIsAnimated).visibility)

        // Tapping a pack opens its preview, titled with the pack's name, whose first sticker shows
        // its emojis.
        ripple(packRow(main, "Dogs").findViewById(R.id.ripplePackItem))
        idle(500)
        assertEquals("Dogs", main.findViewById<TextView>(R.id.packPreviewtextView).text.toString())
        val preview = main.findViewById<RecyclerView>(R.id.stickersGridView)
        assertEquals("🐶", preview.getChildAt(0).findViewById<TextView>(R.id.stickerAssignedEmojis).text.toString())

        // Tapping the title renames the pack: the folder moves to Hounds, sticker file included.
        main.findViewById<View>(R.id.packPreviewtextView).performClick()
        answer("Hounds")
        assertFalse(File(StorageUtils.getPacksStorage(app), "Dogs").exists())
        assertTrue(File(StorageUtils.getPacksStorage(app), "Hounds/20240101000000.webp").exists())

        // Each round opens Hounds and deletes it; the adapter drops it at once, leaving Cats. Undo
        // brings the folder back; otherwise, after 4 s, the sticker file is gone and one pack
        // remains.
        for (undo in listOf(true, false)) {
            ripple(packRow(main, "Hounds").findViewById(R.id.ripplePackItem))
            ripple(main.findViewById(R.id.ripplePackLinearDelete))
            assertEquals(listOf("Cats"), main.whatsAppAdapterData().map { File(it.title).name })
            if (undo) undoSnackbar(main)
            idle(4000)
            assertEquals(undo, File(StorageUtils.getPacksStorage(app), "Hounds/20240101000000.webp").exists())
            assertEquals(if (undo) 2 else 1, main.whatsAppAdapterData().size)
        }
    }

    @Test
    fun optionsMenuOpensTelegramOnlyWhenInstalledAndSettings() {
        val main = start()
        // With the messenger package not installed, the bot item starts nothing and shows the
        // no_telegram_app text.
        shadowOf(main).clickMenuItem(R.id.actionGalleryOpenBot)
        idle(300)
        assertNull(next())
        assertTrue(texts(main).contains(main.getString(R.string.no_telegram_app)))

        // Once a package with that name is installed, the same item starts an ACTION_VIEW whose
        // host is telegram.me.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "org.telegram.messenger" })
        shadowOf(main).clickMenuItem(R.id.actionGalleryOpenBot)
        next()!!.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("telegram.me", it.data!!.host)
        }

        // Settings starts SettingsActivity, which stays open after setup.
        shadowOf(main).clickMenuItem(R.id.actionSettings)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, next()).setup().get()
        assertFalse(settings.isFinishing)
    }
}
