/*
 * Wraps the store's JSON HTTP API. Each public suspend function builds a path, then fetchJson or
 * postJson opens a connection against the mutable base address on Dispatchers.IO, and readResponse
 * returns the body text or throws ApiException. The text is parsed with org.json into immutable
 * data classes: parseSummary is shared by the list and detail calls, and the strings extension
 * turns optional arrays into lists. Required keys are read with get* and throw JSONException when
 * absent, while optional keys fall back to defaults, with blank strings turned into null. base is
 * a plain var read on every request, so changing it affects only later calls.
 */
package unnamed

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

/** A non-2xx answer of the store API, with the server's message or "HTTP <code>". */
class ApiException(message: String) : Exception(message)

/**
 * App-data access over the store's JSON HTTP API.
 */
object ApiClient {
    /** Base address of the store API; a run may point it at another server. */
    var base = "https://storefront.example"

    // --- DTOs -----------------------------------------------------------------

    data class AppSummary(
        val packageName: String,
        val name: String,
        val category: String?,
        val iconUrl: String?,
        val rating: Double,
        val downloads: Long,
        val versionName: String?,
        val versionCode: Long,
        val editorsChoice: Boolean,
        val updatedAt: String?,
    )

    /**
     * Full record for one package, where summary is parsed from the same JSON object as the detail
     * fields. fetchAppDetails always builds dataSafety, even when the server sends no data_safety
     * block, so its fields then hold defaults.
     */
    data class AppDetails(
        val summary: AppSummary,
        val description: String,
        val releaseNotes: String?,
        val screenshotUrls: List<String>,
        val minSdk: Int,
        val permissions: List<String>,
        val dataSafety: DataSafety?,
        val sha256: String,
        val downloadUrl: String,
        val signedByStore: Boolean,
    )

    /**
     * page and pages come from optInt, so they are 0 when the server omits them.
     */
    data class AppsPage(val apps: List<AppSummary>, val page: Int, val pages: Int)

    /**
     * One row of the versions feed. A missing package, version_code, sha256 or download_url fails
     * the whole call, while title and version_name default to empty strings.
     */
    data class VersionsEntry(
        val packageName: String,
        val versionCode: Long,
        val versionName: String,
        val name: String,
        val iconUrl: String?,
        val sha256: String,
        val downloadUrl: String,
    )

    /**
     * size is 0 when absent, and notes is null when missing or blank.
     */
    data class ClientVersion(
        val versionCode: Long,
        val versionName: String,
        val sha256: String,
        val size: Long,
        val downloadUrl: String,
        val notes: String?,
    )

    /**
     * Both id and name are required when parsed by fetchCategories.
     */
    data class Category(val id: String, val name: String)

    /**
     * permissions maps each key of the data_safety.permissions object to its value read as a
     * string.
     */
    data class DataSafety(
        val permissions: Map<String, String>,
        val collectsPersonalData: Boolean,
        val dataTypes: List<String>,
        val sharesWithThirdParties: Boolean,
        val ads: Boolean,
        val privacyPolicyUrl: String?,
    )

    // --- API ------------------------------------------------------------------

    suspend fun fetchAppsPage(query: String, category: String?, sort: String, page: Int): AppsPage {
        // Query and category are form-encoded by URLEncoder, so a space becomes +. A blank query
        // or null category is left out, and per_page is fixed at 30. E.g. query "maps app", no
        // category, sort "new", page 2 gives q=maps+app&sort=new&page=2&per_page=30.
        val params = buildList {
            if (query.isNotBlank()) add("q=" + URLEncoder.encode(query, "UTF-8"))
            if (category != null) add("category=" + URLEncoder.encode(category, "UTF-8"))
            add("sort=$sort")
            add("page=$page")
            add("per_page=30")
        }
        val queryString = params.joinToString("&")
        val body = fetchJson("/api/v1/apps?$queryString")
        val json = JSONObject(body)
        // apps is required, so a missing array throws JSONException instead of giving an empty
        // page.
        val arr = json.getJSONArray("apps")
        val apps = buildList {
            for (i in 0 until arr.length()) add(parseSummary(arr.getJSONObject(i)))
        }
        return AppsPage(
            apps = apps,
            page = json.optInt("page"),
            pages = json.optInt("pages"),
        )
    }

    suspend fun fetchAppDetails(packageName: String): AppDetails {
        val body = fetchJson("/api/v1/apps/${URLEncoder.encode(packageName, "UTF-8")}")
        val json = JSONObject(body)
        // A missing data_safety or permissions object is replaced by an empty JSONObject, so the
        // opt* reads below yield false, empty collections and null instead of throwing.
        val ds = json.optJSONObject("data_safety") ?: JSONObject()
        val perms = ds.optJSONObject("permissions") ?: JSONObject()
        // sha256 and download_url use getString and throw if absent, whereas the other detail
        // fields fall back to defaults.
        return AppDetails(
            summary = parseSummary(json),
            description = json.optString("full_description"),
            releaseNotes = json.optString("release_notes").takeIf { it.isNotBlank() },
            screenshotUrls = json.optJSONArray("screenshots").strings(),
            minSdk = json.optInt("min_sdk"),
            permissions = json.optJSONArray("permissions").strings(),
            dataSafety = DataSafety(
                permissions = perms.keys().asSequence().associateWith { perms.optString(it) },
                collectsPersonalData = ds.optBoolean("collects_personal_data"),
                dataTypes = ds.optJSONArray("data_types").strings(),
                sharesWithThirdParties = ds.optBoolean("shares_with_third_parties"),
                ads = ds.optBoolean("ads"),
                privacyPolicyUrl = ds.optString("privacy_policy_url").takeIf { it.isNotBlank() },
            ),
            sha256 = json.getString("sha256"),
            downloadUrl = json.getString("download_url"),
            signedByStore = json.optBoolean("signed_by_store"),
        )
    }

    suspend fun fetchVersions(): List<VersionsEntry> {
        val body = fetchJson("/api/v1/versions")
        val arr = JSONObject(body).getJSONArray("apps")
        return buildList {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                add(
                    VersionsEntry(
                        packageName = o.getString("package"),
                        versionCode = o.getLong("version_code"),
                        versionName = o.optString("version_name"),
                        name = o.optString("title"),
                        iconUrl = o.optString("icon").takeIf { it.isNotBlank() },
                        sha256 = o.getString("sha256"),
                        downloadUrl = o.getString("download_url"),
                    )
                )
            }
        }
    }

    /** Null when the client version feed can't be fetched or parsed. */
    suspend fun fetchLatestVersion(): ClientVersion? = runCatching {
        val body = fetchJson("/api/v1/client")
        val o = JSONObject(body)
        // Unlike the other feeds, the download address here is read from the key url, not
        // download_url.
        ClientVersion(
            versionCode = o.getLong("version_code"),
            versionName = o.getString("version_name"),
            sha256 = o.getString("sha256"),
            size = o.optLong("size"),
            downloadUrl = o.getString("url"),
            notes = o.optString("notes").takeIf { it.isNotBlank() },
        )
    }.getOrNull()

    suspend fun fetchCategories(): List<Category> {
        val body = fetchJson("/api/v1/categories")
        val arr = JSONObject(body).getJSONArray("categories")
        return buildList {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // One entry lacking id or name fails the whole list.
                add(Category(id = o.getString("id"), name = o.getString("name")))
            }
        }
    }

    // --- Download attribution --------------------------------------------------

    /**
     * Reports an install (package, version and device id). Best-effort: errors are
     * swallowed so a failed report never affects the caller.
     */
    suspend fun reportInstall(packageName: String, versionCode: Long, deviceId: String) {
        runCatching {
            val body = JSONObject()
                .put("package", packageName)
                .put("version_code", versionCode)
                .put("device_id", deviceId)
            // The response body returned by postJson is discarded.
            postJson("/api/v1/installs", body)
        }
    }

    // --- HTTP + mapping -------------------------------------------------------

    private suspend fun fetchJson(path: String): String = withContext(Dispatchers.IO) {
        // Disconnecting in finally releases the connection even when readResponse throws.
        val conn = openApiConnection(path)
        try {
            readResponse(conn)
        } finally {
            conn.disconnect()
        }
    }

    private suspend fun postJson(path: String, body: JSONObject): String = withContext(Dispatchers.IO) {
        val conn = openApiConnection(path)
        try {
            // requestMethod and doOutput must be set before outputStream is opened, because
            // opening it starts the request.
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            // The JSON text is sent as UTF-8 bytes, Kotlin's default for toByteArray, and use
            // closes the stream before the response is read.
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            readResponse(conn)
        } finally {
            conn.disconnect()
        }
    }

    private fun openApiConnection(path: String): HttpURLConnection {
        // base and path are joined as plain strings, so path must start with a slash and base must
        // not end with one.
        val conn = (URL(base + path).openConnection() as HttpURLConnection).apply {
            // Timeouts are in milliseconds: 20 seconds to connect and 20 seconds to wait for data.
            connectTimeout = 20_000
            readTimeout = 20_000
            setRequestProperty("Accept", "application/json")
            val lang = Locale.getDefault().language
            // Only ru, uz and en pass through; any other device language, e.g. de, is sent as ru.
            setRequestProperty("Accept-Language", if (lang in listOf("ru", "uz", "en")) lang else "ru")
            setRequestProperty("User-Agent", "Storefront-Android/1.0.2")
        }
        return conn
    }

    private fun readResponse(conn: HttpURLConnection): String {
        // Reading responseCode sends the request and waits for the status line, so it comes before
        // any stream access.
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        // A null stream, e.g. a response without a body, becomes an empty string through orEmpty.
        val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        if (code !in 200..299) {
            val msg = runCatching {
                // The message is expected at error.message. If the body is empty, not JSON or
                // shaped differently, e.g. an HTML page with status 502, the getOrElse branch
                // gives "HTTP 502".
                JSONObject(text).getJSONObject("error").getString("message")
            }.getOrElse { "HTTP $code" }
            throw ApiException(msg)
        }
        return text
    }

    /**
     * package and title are required; rating defaults to 0.0, other numbers to 0, and blank
     * optional strings become null.
     */
    private fun parseSummary(o: JSONObject) = AppSummary(
        packageName = o.getString("package"),
        name = o.getString("title"),
        category = o.optString("category").takeIf { it.isNotBlank() },
        iconUrl = o.optString("icon").takeIf { it.isNotBlank() },
        rating = o.optDouble("rating", 0.0),
        downloads = o.optLong("downloads"),
        versionName = o.optString("version_name").takeIf { it.isNotBlank() },
        versionCode = o.optLong("version_code"),
        editorsChoice = o.optBoolean("editors_choice"),
        updatedAt = o.optString("updated_at").takeIf { it.isNotBlank() },
    )

    private fun JSONArray?.strings(): List<String> {
        // optJSONArray returns null for a missing key, and that case yields an empty list.
        if (this == null) return emptyList()
        return buildList {
            for (i in 0 until length()) {
                add(getString(i))
            }
        }
    }
}
