// Stand-in for the app's backend (the real one cannot be had here): an HTTP server on 127.0.0.1
// that answers the calls of api.ZbApi and api.MineApi from a JSON data file, read anew for each
// request. GET /<side>/<name>?zbId=X (or ?id=X) answers {"isSuccess":true,"dataBean":data[name][X]};
// an entry that is missing or false answers {"isSuccess":false}. GET /files/<file> serves the
// file from the folder "files" beside the data file, for downloads.
package backend

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

class BackendServer(private val dataFile: File, port: Int) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** The path and query of each request, in order. */
    val requests = CopyOnWriteArrayList<String>()

    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val uri = exchange.requestURI
        requests += uri.toString()
        val path = uri.path
        if (path.startsWith("/files/")) {
            val file = File(dataFile.parentFile, "files/" + path.removePrefix("/files/"))
            if (!file.isFile) return exchange.sendResponseHeaders(404, -1)
            exchange.sendResponseHeaders(200, file.length())
            file.inputStream().use { it.copyTo(exchange.responseBody) }
            return
        }
        val query = uri.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            val (key, value) = it.split('=', limit = 2)
            key to URLDecoder.decode(value, "UTF-8")
        }
        val id = query["zbId"] ?: query["id"]
        val data = JsonParser.parseString(dataFile.readText()).asJsonObject
        val entry: JsonElement? = data.getAsJsonObject(path.substringAfterLast('/'))?.get(id)
        val answer = JsonObject()
        val success = entry != null && !entry.isJsonNull && !(entry.isJsonPrimitive && entry.asJsonPrimitive.isBoolean && !entry.asBoolean)
        answer.addProperty("isSuccess", success)
        if (success) answer.add("dataBean", entry) else answer.addProperty("msg", "no data for $id")
        val body = Gson().toJson(answer).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }
}
