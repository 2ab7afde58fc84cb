// Stand-in for the web GIF search API that WebSearchActivity asks (its base address is the system
// property "stickercreator.gif.api.base"): a small HTTP server on 127.0.0.1 over a folder of GIF files.
// GET/POST <base>/trending?limit=N lists the newest files, <base>/search?q=..&limit=N the files whose
// names hold every word of q; both answer {"results":[{"id", "media":[{"gif":{"url"}, "tinygif":{"url"}}]}]},
// and <base>/media/<file> serves the file itself.
package gifapi

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

class GifSearchServer(private val folder: File, port: Int = 0) {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val baseUrl: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val limit = query["limit"]?.toIntOrNull() ?: 20
        val gifs = (folder.listFiles() ?: emptyArray()).filter { it.isFile && it.extension.equals("gif", true) }
        when (path) {
            "/trending" -> send(exchange, "application/json", results(gifs.sortedByDescending { it.lastModified() }.take(limit)))
            "/search" -> {
                val words = (query["q"] ?: "").lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
                send(exchange, "application/json", results(gifs.filter { f -> words.all { f.nameWithoutExtension.lowercase().contains(it) } }.sortedBy { it.name }.take(limit)))
            }
            else -> {
                val file = gifs.find { "/media/" + it.name == path }
                if (file != null) send(exchange, "image/gif", file.readBytes()) else exchange.sendResponseHeaders(404, -1)
            }
        }
    }

    private fun results(files: List<File>): ByteArray {
        val results = JSONArray()
        for (file in files) {
            val url = "$baseUrl/media/" + URLEncoder.encode(file.name, "UTF-8").replace("+", "%20")
            val media = JSONObject().put("gif", JSONObject().put("url", url)).put("tinygif", JSONObject().put("url", url))
            results.put(JSONObject().put("id", file.nameWithoutExtension).put("media", JSONArray().put(media)))
        }
        return JSONObject().put("results", results).toString().toByteArray()
    }

    private fun send(exchange: HttpExchange, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }
}

/** Runs the server for a run of the app: args = GIF folder [port]; prints the base address to set. */
fun main(args: Array<String>) {
    println(GifSearchServer(File(args[0]), args.getOrNull(1)?.toInt() ?: 0).start().baseUrl)
}
