// Stand-in for the store's JSON HTTP API, which can't be had here: serves the small catalogue in
// stubs/store (apps, details, versions, client, categories), keeps each install report in installs, and
// serves the APK and screenshot files, with sha256 computed from their bytes and absolute URLs.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList

class StoreServer(private val dir: File = File("stubs/store")) : AutoCloseable {
    private val catalogue = JSONObject(File(dir, "catalogue.json").readText())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    /** The install reports received, in order. */
    val installs = CopyOnWriteArrayList<JSONObject>()

    /** When set, every request is answered with this status and no body. */
    @Volatile
    var failWith: Int? = null

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        failWith?.let { return ex.sendResponseHeaders(it, -1) }
        val path = ex.requestURI.path
        val array = catalogue.getJSONArray("apps")
        val apps = (0 until array.length()).map(array::getJSONObject)
        when {
            path == "/api/v1/apps" -> send(ex, 200, page(apps, query(ex.requestURI.rawQuery)))
            path.startsWith("/api/v1/apps/") -> {
                val pkg = URLDecoder.decode(path.removePrefix("/api/v1/apps/"), "UTF-8")
                apps.find { it.getString("package") == pkg }?.let { send(ex, 200, entry(it)) } ?: error(ex, 404, "No app $pkg")
            }
            path == "/api/v1/versions" -> send(ex, 200, JSONObject().put("apps", JSONArray(apps.map(::entry))))
            path == "/api/v1/client" -> {
                val client = JSONObject(catalogue.getJSONObject("client").toString())
                val file = File(dir, client.remove("apk") as String)
                send(ex, 200, client.put("sha256", sha256(file)).put("size", file.length()).put("url", fileUrl(file.name)))
            }
            path == "/api/v1/categories" -> send(ex, 200, JSONObject().put("categories", catalogue.getJSONArray("categories")))
            path == "/api/v1/installs" && ex.requestMethod == "POST" -> {
                installs += JSONObject(ex.requestBody.readBytes().decodeToString())
                send(ex, 201, JSONObject().put("ok", true))
            }
            path.startsWith("/files/") && File(dir, path.removePrefix("/files/")).isFile -> {
                val bytes = File(dir, path.removePrefix("/files/")).readBytes()
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.write(bytes)
            }
            else -> error(ex, 404, "Not found: $path")
        }
    }

    /** q matches title or package, category matches exactly; sort top, rating or new; then the page. */
    private fun page(apps: List<JSONObject>, q: Map<String, String>): JSONObject {
        val text = q["q"]?.lowercase()
        var found = apps.filter { app ->
            (text == null || text in app.getString("title").lowercase() || text in app.getString("package")) &&
                (q["category"] == null || app.optString("category") == q["category"])
        }
        found = when (q["sort"]) {
            "top" -> found.sortedByDescending { it.optLong("downloads") }
            "rating" -> found.sortedByDescending { it.optDouble("rating", 0.0) }
            "new" -> found.sortedByDescending { it.optString("updated_at") }
            else -> found
        }
        val perPage = q["per_page"]?.toInt() ?: 30
        val page = q["page"]?.toInt() ?: 1
        val shown = found.drop((page - 1) * perPage).take(perPage)
        return JSONObject().put("apps", JSONArray(shown.map(::entry)))
            .put("page", page).put("pages", (found.size + perPage - 1) / perPage)
    }

    private fun entry(app: JSONObject): JSONObject {
        val out = JSONObject(app.toString())
        val file = File(dir, out.remove("apk") as String)
        val shots = out.getJSONArray("screenshots")
        out.put("screenshots", JSONArray((0 until shots.length()).map { fileUrl(shots.getString(it)) }))
        return out.put("sha256", sha256(file)).put("download_url", fileUrl(file.name))
    }

    private fun fileUrl(name: String) = "$url/files/$name"

    private fun sha256(file: File) = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split("&").filter { "=" in it }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun error(ex: HttpExchange, code: Int, message: String) =
        send(ex, code, JSONObject().put("error", JSONObject().put("message", message)))

    private fun send(ex: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
