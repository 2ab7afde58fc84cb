/*
 * Lets the user pick a GIF from a web GIF API and returns the downloaded file's URI to the
 * activity that launched it. On resume, or when the search box is blank, it shows up to 12
 * trending GIFs; a typed term shows up to 20 search results instead. Each load runs in a coroutine
 * on Main that clears the shared gifsWebModel list and refreshes the adapter. It then fetches JSON
 * on IO through getTrendingResults or getSearchResults, get and parser, and lets
 * formatSearchingResults append models before refreshing the adapter again. Choosing a result
 * opens a preview overlay, and its done button downloads the full GIF, sets the result and
 * finishes the activity.
 */
package com.example.federico.stickercreator30

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.example.federico.stickercreator30.adapters.GifWebResearchAdapter
import com.example.federico.stickercreator30.models.GifWebModel
import com.example.federico.stickercreator30.utility.GifUtility

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.StringWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.Dispatchers.Main
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the result grid and its backing list, and returns the chosen GIF through setResult.
 */
class WebSearchActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate; search, onPostResume and searchForGifs cast its adapter to
     * GifWebResearchAdapter, so they need onCreate to have run first.
     */
    private lateinit var webSearchingRecyclerView: RecyclerView
    /**
     * The adapter gets this same list when it is created and again after each refill; it is
     * cleared and filled only inside coroutines dispatched on Main.
     */
    private val gifsWebModel = ArrayList<GifWebModel>()
    /**
     * Copied from the launching intent and sent back unchanged in the result intent built by
     * gifChoosed.
     */
    private var creatingStaticStickerFromPack : Boolean = false
    /**
     * Kept because inside the coroutine blocks in gifChoosed an unqualified this would be the
     * coroutine scope, not the activity.
     */
    private lateinit var activity : Activity
    // The GIF API's base address; the system property points it at another server.
    private val gifApiBase = System.getProperty("stickercreator.gif.api.base", "https://g.tenor.com/v1")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_search)
        title = getString(R.string.search_gif)
        activity = this

        // When the extra is absent the field keeps its default of false.
        if (intent.hasExtra("creating_from_pack"))
            creatingStaticStickerFromPack = intent.getBooleanExtra("creating_from_pack", false)

        // Only the presence of this extra is checked; its value is never read.
        if (intent.hasExtra("creating_static_sticker")){
            findViewById<TextView>(R.id.webSearchDialogTitleTextView).setText(R.string.selected_gif)
        }


        // Reacts only to ACTION_DOWN, so one Enter press runs one search, not one for the key
        // press and another for its release; returning true consumes Enter, and other keys return
        // false and reach the EditText.
        findViewById<EditText>(R.id.gifSearchEditText).setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                search()
                return@setOnKeyListener true
            }

            false
        }



        webSearchingRecyclerView = findViewById(R.id.webSeachingRecyclingView)
        webSearchingRecyclerView.adapter = GifWebResearchAdapter(this, R.layout.gif_grid_item,gifsWebModel)

        findViewById<View>(R.id.gifSearchButton).setOnClickListener {
            search()
        }
    }

    /**
     * A non-blank term goes to searchForGifs, and a blank one reloads the 12 trending GIFs. The
     * keyboard is hidden in both cases, before the asynchronous results arrive.
     */
    fun search(){

        val searchTerm = findViewById<EditText>(R.id.gifSearchEditText).text.toString()
        if (searchTerm.isNotBlank()){
            searchForGifs(searchTerm)
        }else{
            GlobalScope.launch(Main) {
                delay(100)
                // Emptying the list and refreshing the adapter clears the grid while the request
                // is still running.
                gifsWebModel.clear()
                (webSearchingRecyclerView.adapter as GifWebResearchAdapter)
                    .setUpNewData(gifsWebModel)
                delay(100)
                // The fetch suspends on IO, then formatSearchingResults runs back on Main. A null
                // result, meaning the fetch failed, leaves the list empty.
                formatSearchingResults(withContext(IO){
                    getTrendingResults(12)
                })
                (webSearchingRecyclerView.adapter as GifWebResearchAdapter)
                    .setUpNewData(gifsWebModel)
            }
        }

        val imm: InputMethodManager? =
            getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        if (imm != null) {
            imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.gifSearchEditText).windowToken, 0)
        }
    }


    /**
     * Runs on every resume, including the first: it clears the query and replaces whatever was
     * shown with a fresh load of 12 trending GIFs.
     */
    override fun onPostResume(){
        super.onPostResume()
        findViewById<EditText>(R.id.gifSearchEditText).setText("")
        GlobalScope.launch(Main) {
            delay(100)
            gifsWebModel.clear()
            (webSearchingRecyclerView.adapter as GifWebResearchAdapter)
                .setUpNewData(gifsWebModel)
            delay(100)
            formatSearchingResults(withContext(IO){
                    getTrendingResults(12)
            })
            (webSearchingRecyclerView.adapter as GifWebResearchAdapter)
                .setUpNewData(gifsWebModel)
        }
    }

    /**
     * Asks for 20 results, against 12 for trending.
     */
    private fun searchForGifs(searchingString : String){
        if (searchingString.isNotBlank()){

            GlobalScope.launch(Main) {
                delay(100)
                gifsWebModel.clear()
                (webSearchingRecyclerView.adapter as GifWebResearchAdapter)
                    .setUpNewData(gifsWebModel)
                delay(100)
                formatSearchingResults(withContext(IO){
                    getSearchResults(searchingString, 20)
                })
                (webSearchingRecyclerView.adapter as GifWebResearchAdapter)
                    .setUpNewData(gifsWebModel)

            }
        }else{
            // Reached only when called with a blank term; search itself never passes one.
            Toast.makeText(this, "Insert a searching term", Toast.LENGTH_SHORT).show()

        }
    }

    /**
     * Runs on the main thread once the fetch on IO returns, and only appends to gifsWebModel;
     * callers clear the list first and pass it to the adapter once this returns.
     */
    fun formatSearchingResults(jsonObject: JSONObject?){
        if (jsonObject != null){

            // Requires a "results" array; getJSONArray throws JSONException if the key is missing.
            val resultsJsonArray =  jsonObject.getJSONArray("results")

            for (position in 0 until resultsJsonArray.length()) {

                val singleResultObject = resultsJsonArray.get(position) as JSONObject

                var gifUrl = ""
                var previewUrl = ""

                // tinygif overwrites previewUrl at each media entry where it appears, and the
                // first entry with gif sets gifUrl and stops the loop. For example, with [
                // {tinygif}, {gif} ] the preview comes from entry 0 and the GIF from entry 1; a
                // tinygif found only after the first gif entry is never read.
                for (i in 0 until singleResultObject.getJSONArray("media").length()) {
                    if (singleResultObject.getJSONArray("media").getJSONObject(i).has("tinygif")) {
                        previewUrl = singleResultObject.getJSONArray("media").getJSONObject(i)
                            .getJSONObject("tinygif").getString("url")
                    }
                    if (singleResultObject.getJSONArray("media").getJSONObject(i)
                            .has("gif")
                    ) {
                        gifUrl = singleResultObject.getJSONArray("media").getJSONObject(i)
                            .getJSONObject("gif").getString("url")
                        break

                    }
                }
                // only results with both a preview and a full gif url are kept
                if (previewUrl.isNotBlank()){
                        if (gifUrl.isNotBlank()){
                            // The result's "id" becomes the model's first constructor argument.
                            val idString = singleResultObject.getString("id")
                            gifsWebModel.add(GifWebModel(idString, gifUrl, previewUrl))
                        }
                }

            }
            Log.d("Searching-Gif",jsonObject.toString())
        }else {
            Log.d("Searching-Gif","no gifs found.")
        }
    }

    /**
     * The positional format arguments fill in key, limit and media_filter; for example, limit 12
     * gives "...&limit=12&media_filter=minimal". IOException and JSONException from get become a
     * null return, and the caller then adds nothing.
     */
    fun getTrendingResults(limit: Int): JSONObject? {
        val url = String.format(
            "$gifApiBase/trending?key=%1\$s&limit=%2\$s&media_filter=%3\$s",
            "YOUR_TENOR_API_KEY", limit, "minimal")
        try {
            return get(url)
        } catch (e: IOException) {

        } catch (e: JSONException) {

        }
        return null
    }

    /**
     * The term is URL-encoded as UTF-8, so "cat dance" is sent as "cat+dance".
     */
    fun getSearchResults(searchTerm: String?, limit: Int): JSONObject? {
        val url = String.format(
            "$gifApiBase/search?q=%1\$s&key=%2\$s&limit=%3\$s&media_filter=%4\$s",
            searchTerm?.let { URLEncoder.encode(it, "UTF-8") }, "YOUR_TENOR_API_KEY", limit, "minimal")
        try {
            return get(url)
        } catch (e: IOException) {

        } catch (e: JSONException) {

        }
        return null
    }

     /**
      * Only status 200 or 201 reaches parser; any other code throws ConnectException, which the
      * catch below absorbs along with any other exception, so control falls to the final return.
      */
     @Throws(IOException::class, JSONException::class)
    private fun get(url: String): JSONObject {
        var httpURLConnection: HttpURLConnection? = null
        try {

            httpURLConnection = URL(url).openConnection() as HttpURLConnection
            with(httpURLConnection) {
                this.doInput = true
                this.doOutput = false
                this.requestMethod = "GET"
                this.setRequestProperty("Content-Type", "application/json")
                this.setRequestProperty("Accept", "application/json")
                // setRequestProperty replaces an earlier value for the same key, so this overrides
                // the Content-Type set two lines above.
                this.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                // Reading responseCode is what sends the request.
                val responseCode = this.responseCode
                if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_CREATED) {
                    throw ConnectException(String.format("HTTP Code: '%1\$s' from '%2\$s'", responseCode, url))
                }

                return parser(httpURLConnection!!)
            }

        } catch (ex: Exception) {

        } finally {
            // Runs on every path, including after the return above, and parser has already read
            // the whole body by then.
            httpURLConnection?.disconnect()
        }
        return JSONObject("")
    }

    /**
     * Decodes the body as UTF-8 in chunks of at most 4096 chars into a StringWriter, then parses
     * the whole text; a 10000-char body could be read as 4096, 4096 and 1808 chars, then -1 ends
     * the loop.
     */
    private fun parser(connection: HttpURLConnection): JSONObject {

        val BUFFER_SIZE = 4096
        var `in`: InputStream? = null
        try {

            `in` = BufferedInputStream(connection.inputStream)
            val reader = InputStreamReader(`in`, "UTF-8")

            val charBuffer = CharArray(BUFFER_SIZE)
            val out = StringWriter()
            while (true) {
                val read = reader.read(charBuffer)
                if (-1 == read) {
                    break
                }
                out.write(charBuffer, 0, read)
            }
            return JSONObject(out.toString())

        } catch (ex: IOException) {

        } finally {
            if (`in` != null) {
                try {
                    // A failure while closing is ignored, so it cannot replace the parsed result.
                    `in`.close()
                } catch (logOrIgnore: IOException) {

                }
            }
        }
        return JSONObject("")
    }

    /**
     * Shows the small preview URL and not the full GIF. The listeners are set again on each call,
     * so the done button always uses the most recently chosen model.
     */
    fun downloadGifFromUrl(gifWebModel: GifWebModel){
        val imm: InputMethodManager? =
            getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        if (imm != null) {
            imm.hideSoftInputFromWindow(findViewById<EditText>(R.id.gifSearchEditText).windowToken, 0)
        }



        Glide.with(this).load(gifWebModel.preview).into(
            findViewById<ImageView>(
                R.id.gifDownloadStickerPreview
            )
        )
        findViewById<View>(R.id.gifDownloadLayoutPreviewBarrier).visibility = View.VISIBLE
        findViewById<View>(R.id.gifDownloadLayoutPreviewBarrier).setOnClickListener{
            findViewById<View>(R.id.gifDownloadLayoutPreviewBarrier).visibility = View.GONE
        }

        findViewById<View>(R.id.cancelDownloadGifButton).setOnClickListener{
            findViewById<View>(R.id.gifDownloadLayoutPreviewBarrier).visibility = View.GONE
        }


        findViewById<View>(R.id.doneDownloadGifButton).setOnClickListener{
            // Downloads the full GIF URL, not the preview.
            gifChoosed(gifWebModel.url)
        }
    }

    private fun gifChoosed(url : String){

        GlobalScope.launch(Main) {

            withContext(IO){
                // The result is passed to Uri.parse, so it is a String. When it is null, setResult
                // is never called and the caller gets the default RESULT_CANCELED.
                val uri = GifUtility().downloadImageFromPath(url, activity)
                if (uri != null){
                    val intent = Intent()
                    intent.putExtra("selected",uri)
                    Log.d("GifWebSearch",uri.toString())

                    intent.putExtra("creating_from_pack", creatingStaticStickerFromPack)
                    intent.data = Uri.parse(uri)
                    setResult(RESULT_OK,intent)

                }
            }
            // The activity finishes whether or not the download succeeded.
            delay(200)
            finish()
        }


    }
}
