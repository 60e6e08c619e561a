/*
 * Robolectric tests of ApiClient against a local StoreServer. Each test instance starts a fresh
 * server and points the shared ApiClient.base at its url, and the After method closes it. The
 * tests cover app pages with search, category and sort, details with and without data safety,
 * version and category lists, error messages and fallbacks while the server fails, and the body of
 * the install report.
 */
package unnamed

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StoreServer
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class StoreApiTest {
    private val server = StoreServer().also { ApiClient.base = it.url }

    @After
    fun stop() = server.close()

    @Test
    fun pageFiltersSortsAndPages() = runBlocking {
        // In category tools, sorted by top, all three apps fit on page 1 of 1.
        val page = ApiClient.fetchAppsPage("", "tools", "top", 1)
        assertEquals(listOf("Notes", "Weather", "Ledger"), page.apps.map { it.name })
        assertEquals(1 to 1, page.page to page.pages)
        assertEquals(listOf("org.example.weather"), ApiClient.fetchAppsPage("weath", null, "new", 1).apps.map { it.packageName })
        // Page 2 past the last page comes back empty rather than failing.
        assertTrue(ApiClient.fetchAppsPage("", null, "rating", 2).apps.isEmpty())
        val notes = page.apps[0]
        assertEquals(21L, notes.versionCode)
        assertTrue(notes.editorsChoice)
    }

    @Test
    fun detailsWithAndWithoutDataSafety() = runBlocking {
        val notes = ApiClient.fetchAppDetails("org.example.notes")
        val bytes = File("stubs/store/notes.apk").readBytes()
        // The expected checksum is the lower-case hex SHA-256 of the file the server serves,
        // computed here from the same bytes.
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        assertEquals(sha, notes.sha256)
        assertEquals(server.url + "/files/notes.apk", notes.downloadUrl)
        assertEquals(listOf(server.url + "/files/screenshot.png"), notes.screenshotUrls)
        assertEquals(mapOf("android.permission.INTERNET" to "Sync"), notes.dataSafety!!.permissions)
        assertEquals("https://example.org/notes/privacy", notes.dataSafety!!.privacyPolicyUrl)
        assertEquals("Search in notes.", notes.releaseNotes)
        val chess = ApiClient.fetchAppDetails("org.example.chess")
        // An app without data-safety info gets an all-empty DataSafety rather than null, while its
        // release notes are null.
        assertEquals(ApiClient.DataSafety(emptyMap(), false, emptyList(), false, false, null), chess.dataSafety)
        assertNull(chess.releaseNotes)
    }

    @Test
    fun versionsClientAndCategories() = runBlocking {
        val versions = ApiClient.fetchVersions()
        assertEquals(4, versions.size)
        assertEquals(40L, versions.first { it.packageName == "org.example.weather" }.versionCode)
        val client = ApiClient.fetchLatestVersion()!!
        // size must equal the length of the served file on disk.
        assertEquals("1.0.3" to File("stubs/store/client.apk").length(), client.versionName to client.size)
        assertEquals(server.url + "/files/client.apk", client.downloadUrl)
        assertEquals(listOf(ApiClient.Category("tools", "Tools"), ApiClient.Category("games", "Games")), ApiClient.fetchCategories())
    }

    @Test
    fun errorsCarryTheServersMessageOrTheStatus() = runBlocking {
        try {
            ApiClient.fetchAppDetails("org.example.none")
            fail()
        } catch (e: ApiException) {
            // The message from the server's error body becomes the exception message.
            assertEquals("No app org.example.none", e.message)
        }
        // From here on every request fails with 503, which has no message of its own, so the
        // status is used.
        server.failWith = 503
        try {
            ApiClient.fetchCategories()
            fail()
        } catch (e: ApiException) {
            assertEquals("HTTP 503", e.message)
        }
        // While failing, fetchLatestVersion answers null and reportInstall returns without
        // throwing, and the server records no report.
        assertNull(ApiClient.fetchLatestVersion())
        ApiClient.reportInstall("org.example.notes", 21, "device")
        assertTrue(server.installs.isEmpty())
    }

    @Test
    fun reportInstallPostsTheReport() = runBlocking {
        ApiClient.reportInstall("org.example.notes", 21, "device-1")
        val report = server.installs.single()
        // The report is JSON with package, version_code and device_id fields.
        assertEquals("org.example.notes", report.getString("package"))
        assertEquals(21L, report.getLong("version_code"))
        assertEquals("device-1", report.getString("device_id"))
    }
}
