package com.example.federico.stickercreator30

import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import gifapi.GifSearchServer
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebSearchActivityTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private var server: GifSearchServer? = null

    @After
    fun stopServer() {
        server?.stop()
        System.clearProperty("stickercreator.gif.api.base")
    }

    private fun awaitItems(grid: RecyclerView, count: Int) {
        val end = System.currentTimeMillis() + 10_000
        while (grid.adapter!!.itemCount != count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        assertEquals(count, grid.adapter!!.itemCount)
    }

    @Test
    fun trendingThenSearchResultsComeFromTheGifApi() {
        val gifs = tmp.newFolder("gifs")
        File(gifs, "funny_cat.gif").writeBytes("GIF89a cat".toByteArray())
        File(gifs, "dog.gif").writeBytes("GIF89a dog".toByteArray())
        server = GifSearchServer(gifs).start()
        System.setProperty("stickercreator.gif.api.base", server!!.baseUrl)

        val activity = Robolectric.buildActivity(WebSearchActivity::class.java).setup().get()
        val grid = activity.findViewById<RecyclerView>(R.id.webSeachingRecyclingView)
        awaitItems(grid, 2)

        activity.findViewById<EditText>(R.id.gifSearchEditText).setText("cat")
        activity.findViewById<View>(R.id.gifSearchButton).performClick()
        awaitItems(grid, 1)

        val result = activity.getSearchResults("cat", 20)!!.getJSONArray("results").getJSONObject(0)
        assertEquals("funny_cat", result.getString("id"))
    }
}
