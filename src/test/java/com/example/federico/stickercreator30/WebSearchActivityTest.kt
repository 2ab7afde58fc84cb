/*
 * Tests the web GIF search screen against a local GifSearchServer that serves two blank GIFs,
 * funny_cat and dog, from a temporary folder. The server's address reaches the app through a
 * system property, set in startServer and cleared in stopServer. Results arrive from background
 * work, so the tests poll with idleUntil instead of a single looper idle. One test goes from
 * MainActivity's new-sticker chooser through the download and back to the crop screen; the other
 * checks that a blank term brings back the unfiltered list.
 */
package com.example.federico.stickercreator30

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import gifapi.GifSearchServer
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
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
class WebSearchActivityTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var server: GifSearchServer

    @Before
    fun startServer() {
        val gifs = tmp.newFolder("gifs")
        for (name in listOf("funny_cat", "dog"))
            ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "gif", File(gifs, "$name.gif"))
        // baseUrl is known only once start returns, and the property must be set before any
        // activity reads it.
        server = GifSearchServer(gifs).start()
        System.setProperty("stickercreator.gif.api.base", server.baseUrl)
    }

    @After
    fun stopServer() {
        server.stop()
        System.clearProperty("stickercreator.gif.api.base")
    }

    /**
     * Alternates 100 ms of main-looper time with a 20 ms real sleep so background requests can
     * post their results. It gives up after 10 s of wall time without failing and leaves that to
     * the caller's assertion.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /**
     * A timeout therefore shows up as a count mismatch, not a hang.
     */
    private fun awaitItems(grid: RecyclerView, count: Int) {
        idleUntil { grid.adapter!!.itemCount == count }
        assertEquals(count, grid.adapter!!.itemCount)
    }

    @Test
    fun aWebGifFromTheNewStickerChooserGoesThroughTheFramePickerToTheSmartCut() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.fabNewSticker).performClick()
        main.findViewById<View>(R.id.staticStickerFromWebButton).performClick()
        // The search is started for a result; its intent is reused below both to build
        // WebSearchActivity and to hand the result back.
        val search = shadowOf(main).nextStartedActivityForResult

        val web = Robolectric.buildActivity(WebSearchActivity::class.java, search.intent).setup().get()
        val grid = web.findViewById<RecyclerView>(R.id.webSeachingRecyclingView)
        awaitItems(grid, 2)
        // Waiting for two laid-out children as well as two adapter items makes sure the first row
        // exists before it is clicked.
        idleUntil { grid.childCount == 2 }
        grid.getChildAt(0).performClick()
        assertEquals(View.VISIBLE, web.findViewById<View>(R.id.gifDownloadLayoutPreviewBarrier).visibility)
        web.findViewById<View>(R.id.doneDownloadGifButton).performClick()
        // The download finishes off the main thread, so the finish is polled for.
        idleUntil { web.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(web).resultCode)

        shadowOf(main).receiveResult(search.intent, Activity.RESULT_OK, shadowOf(web).resultIntent)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.chooseImageSourceLayout).visibility)
        main.findViewById<View>(R.id.smartCutFrameChooseLayout).performClick()
        val crop = shadowOf(main).nextStartedActivity
        assertEquals(CropActivity::class.java.name, crop.component!!.className)
        // The crop intent carries the saved frame as a URI string under imagePath, and its path
        // must name an existing file.
        assertTrue(File(android.net.Uri.parse(crop.getStringExtra("imagePath")).path!!).isFile)
    }

    @Test
    fun anEmptyTermReloadsTrendingAfterASearch() {
        val activity = Robolectric.buildActivity(WebSearchActivity::class.java).setup().get()
        val grid = activity.findViewById<RecyclerView>(R.id.webSeachingRecyclingView)
        awaitItems(grid, 2)

        val term = activity.findViewById<EditText>(R.id.gifSearchEditText)
        term.setText("cat")
        activity.findViewById<View>(R.id.gifSearchButton).performClick()
        // Only one of the two served names contains cat, hence one item.
        awaitItems(grid, 1)

        // A whitespace-only term counts as empty and restores both items.
        term.setText("  ")
        activity.findViewById<View>(R.id.gifSearchButton).performClick()
        awaitItems(grid, 2)
    }
}
