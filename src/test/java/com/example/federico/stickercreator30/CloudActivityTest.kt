/*
 * Checks the cloud image screens against a local folder. Each test points the
 * stickercreator.cloud.dir property at a temporary directory, cloudImages writes the JSON document
 * and images the app reads there, and idleUntil pumps the main looper until a condition holds. The
 * tests follow a picked image from the chooser to the crop choice, guard a reused row against a
 * late thumbnail, add a meme in the emoji editor and expect a missing document to raise an error.
 */
package com.example.federico.stickercreator30

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.example.federico.stickercreator30.adapters.CloudImagesAdapter
import com.example.federico.stickercreator30.models.CloudImage
import com.example.federico.stickercreator30.utility.StorageUtils
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(NativeLibsTestRunner::class)
class CloudActivityTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var cloud: File
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun pointTheCloudAtATempFolder() {
        cloud = tmp.newFolder("cloud")
        System.setProperty("stickercreator.cloud.dir", cloud.path)
    }

    @After
    fun clearCloudSetting() {
        // Cleared after every test so the folder setting can't reach other tests in the same JVM.
        System.clearProperty("stickercreator.cloud.dir")
    }

    /** The document data/[name] listing [files], each stored in [dir] with its thumbnail in [dir]/thumbs. */
    private fun cloudImages(name: String, dir: String, vararg files: String) {
        // For example, cloudImages("memes", "memes", "lol.png") writes data/memes.json, a 300x300
        // memes/lol.png and a 50x50 memes/thumbs/lol_250x250.png, all solid blue.
        File(cloud, "data").apply { mkdirs() }.resolve("$name.json").writeText(
            """{"files": [${files.joinToString { "\"$it\"" }}], "dirName": "$dir", "thumbsDirName": "thumbs", "thumbsSuffix": "_250x250."}""")
        // replace changes every dot, so cat.png becomes cat_250x250.png.
        for (file in files) for ((path, size) in listOf("$dir/$file" to 300, "$dir/thumbs/" + file.replace(".", "_250x250.") to 50))
            File(cloud, path).apply { parentFile!!.mkdirs() }.outputStream()
                .use { Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The colour at the view's centre as it is drawn now (Fresco fades a picture in over the frames it draws). */
    private fun shownColour(view: View) = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        .also { view.draw(Canvas(it)) }.getPixel(view.width / 2, view.height / 2)

    private fun idleUntil(done: () -> Boolean) {
        // Returns after 10 s even if done is still false, without failing; the test's own
        // assertions catch that case.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    @Test
    fun aCloudImageFromTheNewStickerChooserIsPreviewedDownloadedAndGoesToTheCropChoice() {
        cloudImages("global_bases", "bases", "cat.png", "dog.png")
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.fabNewSticker).performClick()
        main.findViewById<View>(R.id.staticStickerFromCloudButton).performClick()
        // The gallery's start intent is kept so the CloudActivity result can be delivered back to
        // MainActivity.
        val gallery = shadowOf(main).nextStartedActivityForResult

        val activity = Robolectric.buildActivity(CloudActivity::class.java, gallery.intent).setup().get()
        val tmpDir = StorageUtils.getCloudTmpDir(activity)
        // Both thumbnails must land in the cloud temp dir under their _250x250 names.
        val thumbs = listOf("cat", "dog").map { File(tmpDir, "${it}_250x250.png") }
        val loading = activity.findViewById<View>(R.id.cloudLoadingLayout)
        idleUntil { thumbs.all { it.isFile } && loading.visibility == View.GONE }
        assertTrue(thumbs.all { it.isFile } && loading.visibility == View.GONE)
        // Row 0 holds dog.png, since names are listed in descending order; it is the file checked
        // after the click.
        val thumb = activity.findViewById<RecyclerView>(R.id.cloudTrendingImagesRecycleView).getChildAt(0).findViewById<View>(R.id.cloudImageGridItem)
        // Waits for Fresco's fade-in to reach the thumbnail's solid blue.
        idleUntil { shownColour(thumb) == Color.BLUE }
        assertEquals(Color.BLUE, shownColour(thumb))

        thumb.performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.previewCloudImageBarrierLayout).visibility)
        idleUntil { activity.findViewById<View>(R.id.previewCloudImageLoading).visibility == View.GONE }
        // The full 300x300 original was downloaded: its size matches the file in the cloud folder.
        assertEquals(File(cloud, "bases/dog.png").length(), File(tmpDir, "dog.png").length())
        activity.findViewById<View>(R.id.doneCloudImagePreviewButton).performClick()
        assertTrue(activity.isFinishing)

        // Handing the result to MainActivity opens the crop choice.
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, shadowOf(activity).resultIntent)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.chooseCropLayout).visibility)
    }

    @Test
    fun aRowReboundBeforeItsThumbnailLinkArrivesKeepsItsNewPicture() {
        cloudImages("global_bases", "bases", "cat.png")
        // Built without an intent; the loading layout going away means the first listing is done.
        val activity = Robolectric.buildActivity(CloudActivity::class.java).setup().get()
        idleUntil { activity.findViewById<View>(R.id.cloudLoadingLayout).visibility == View.GONE }
        val red = tmp.newFile("red.png").apply { outputStream().use { Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val cat = CloudImage(name = "cat.png", thumbPath = File(tmp.root, "cat_250x250.png").path)
        val recycler = activity.findViewById<RecyclerView>(R.id.cloudTrendingImagesRecycleView)
        val adapter = recycler.adapter as CloudImagesAdapter
        adapter.updateData(arrayListOf(cat, CloudImage(name = "red.png", originalPath = red.path))) // red first, names descending
        idleUntil { recycler.childCount == 2 }
        val row = recycler.findViewHolderForAdapterPosition(0) as CloudImagesAdapter.ViewHolder
        // Only now does cat have a cloud link, so binding it starts a thumbnail request.
        cat.cloudThumbPath = "bases/thumbs/cat_250x250.png"
        adapter.onBindViewHolder(row, 1) // the cat's thumbnail link is asked for...
        adapter.onBindViewHolder(row, 0) // ...and the row is scrolled back to red before it comes
        val end = System.currentTimeMillis() + 3000
        // Stops early if the late cat thumbnail turns the row blue; otherwise it stops after 3 s.
        idleUntil { shownColour(row.stickerDrawee) == Color.BLUE || System.currentTimeMillis() > end }
        // Red still showing means the cat's thumbnail, if it arrived, did not replace the rebound
        // row's picture.
        assertEquals(Color.RED, shownColour(row.stickerDrawee))
    }

    @Test
    fun theEmojiEditorListsTheCloudMemesAndAddsATappedOne() {
        cloudImages("memes", "memes", "lol.png")
        val empty = StorageUtils.saveBitmapToTmpDir(Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888), "tmp_empty_", app)
        val activity = Robolectric.buildActivity(EmojiActivity::class.java,
            Intent(app, EmojiActivity::class.java).putExtra("choosenBitmap", empty.toString())).setup().get()
        val memes = activity.findViewById<RecyclerView>(R.id.importedImagesLayout)
        // Waits until the single meme is both in the adapter and laid out as a child.
        idleUntil { memes.adapter!!.itemCount == 1 && memes.childCount == 1 }

        memes.getChildAt(0).findViewById<View>(R.id.image_meme).performClick()
        val meme = File(StorageUtils.getCloudMemesTmpDir(activity), "lol.png")
        // The tap copies lol.png into the memes temp dir; equal length means the copy has
        // finished.
        idleUntil { meme.length() == File(cloud, "memes/lol.png").length() }
        assertEquals(File(cloud, "memes/lol.png").length(), meme.length())
    }

    @Test
    fun aMissingDocumentRaisesAnErrorAndListsNothing() {
        // No cloudImages call is made, so the document the screen asks for is missing.
        val errors = ArrayList<Throwable>()
        val handler = Thread.currentThread().uncaughtExceptionHandler
        // Collects exceptions thrown out of main-looper tasks on this thread instead of letting
        // them end the test.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> errors.add(e) }
        try {
            val activity = Robolectric.buildActivity(CloudActivity::class.java).setup().get()
            idleUntil { errors.isNotEmpty() }
            // Exactly one error, a NullPointerException, and an empty list.
            assertTrue(errors.single() is NullPointerException)
            assertEquals(0, activity.findViewById<RecyclerView>(R.id.cloudTrendingImagesRecycleView).adapter!!.itemCount)
        } finally {
            // Restored in finally so that a failure here can't leave the collector on the thread
            // for later tests.
            Thread.currentThread().uncaughtExceptionHandler = handler
        }
    }
}
