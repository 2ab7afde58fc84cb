// Part of the Cloud Storage stand-in (see FirebaseStorage.kt): a small HTTP server on 127.0.0.1 (the
// JDK's com.sun.net.httpserver, started on first use, on a free port) that serves the files of the local
// cloud folder by path; 404 for a missing file.
package com.google.firebase.storage

import com.google.firebase.LocalCloud
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLEncoder

internal object LocalStorageServer {

    private val server: HttpServer by lazy {
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange ->
                exchange.use {
                    val file = LocalCloud.resolve(it.requestURI.path.removePrefix("/"))
                    if (file != null && file.isFile) {
                        val bytes = file.readBytes()
                        it.responseHeaders.add("Content-Type", URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream")
                        it.sendResponseHeaders(200, bytes.size.toLong())
                        it.responseBody.write(bytes)
                    } else {
                        it.sendResponseHeaders(404, -1)
                    }
                }
            }
            start()
        }
    }

    fun urlOf(path: String): String = "http://127.0.0.1:${server.address.port}/" +
        path.split('/').joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }
}
