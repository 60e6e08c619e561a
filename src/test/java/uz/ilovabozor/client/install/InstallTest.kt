/*
 * Robolectric tests of the install flow. A store app is downloaded, checked and committed to a
 * package installer session, and the success broadcast marks it Installed, bumps the counter,
 * deletes the cached APK and reports the install. Checksum and HTTP failures end as Failed states.
 * Broadcasts straight to InstallReceiver show how each installer status maps to a failure reason,
 * or starts the confirmation activity.
 */
package uz.ilovabozor.client.install

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBroadcastPendingResult
import org.robolectric.shadow.api.Shadow
import stubs.StoreServer
import unnamed.ApiClient
import unnamed.ApkInstallManager
import unnamed.AppPreferences
import unnamed.Failed
import unnamed.FailureReason
import unnamed.Installed
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class InstallTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StoreServer().also { ApiClient.base = it.url }

    @After
    fun stop() = server.close()

    /**
     * Reads the package's current state from the manager's shared StateFlow; null means no state
     * is recorded.
     */
    private fun state(pkg: String) = ApkInstallManager.stateFlow.value[pkg]

    /**
     * Sends InstallReceiver a result as the installer would, keyed by the package extra, then runs
     * the main looper so the receiver has handled it before any assertion.
     */
    private fun deliver(pkg: String, status: Int, extras: Intent.() -> Unit = {}) {
        app.sendBroadcast(Intent(app, InstallReceiver::class.java).putExtra("uz.ilovabozor.client.PACKAGE", pkg)
            .putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extras))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun installFromTheStoreEndsInstalledCountedAndReported() = runBlocking {
        val pkg = "org.example.notes"
        val details = ApiClient.fetchAppDetails(pkg)
        // The checksum is passed in upper case and must still match, so the comparison ignores
        // case.
        ApkInstallManager.installApk(app, pkg, details.downloadUrl, details.sha256.uppercase(), 1000L)
        val session = app.packageManager.packageInstaller.allSessions.single()
        assertEquals(pkg, session.appPackageName)
        // The given start time is kept per package.
        assertEquals(1000L, ApkInstallManager.installTimes[pkg])

        // As the system does once the package is in place: it reports success to the session's receiver.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg; longVersionCode = 21 })
        // FLAG_NO_CREATE only returns the PendingIntent already made with this session id as
        // request code, and sending it delivers the success the way the system does.
        PendingIntent.getBroadcast(app, session.sessionId, Intent(app, InstallReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
            .send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session.sessionId)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        shadowOf(Looper.getMainLooper()).idle()
        val receiver = shadowOf(app).registeredReceivers.map { it.broadcastReceiver }.filterIsInstance<InstallReceiver>().last()
        // The receiver finishes asynchronously, so waiting on its PendingResult's future ensures
        // the counter, the cleanup and the report are done before the checks.
        Shadow.extract<ShadowBroadcastPendingResult>(shadowOf(receiver).originalPendingResult).future.get(10, TimeUnit.SECONDS)

        assertSame(Installed, state(pkg))
        assertEquals(1, AppPreferences.updateOpen.getValue())
        // The counter is read both through the preference and directly under its key in the same
        // file.
        assertEquals(1, app.getSharedPreferences("app_preferences", 0).getInt("update_open", 0))
        // After the install, the downloaded APK under cacheDir/apk is deleted.
        assertFalse(File(app.cacheDir, "apk/$pkg.apk").exists())
        val report = server.installs.single()
        assertEquals(pkg to 21L, report.getString("package") to report.getLong("version_code"))
    }

    @Test
    fun checksumMismatchAndDownloadFailure() = runBlocking {
        val details = ApiClient.fetchAppDetails("org.example.chess")
        ApkInstallManager.installApk(app, "org.example.chess", details.downloadUrl, "00", 1L)
        // A wrong checksum ends as a CHECKSUM failure and also removes the downloaded file.
        assertEquals(Failed(FailureReason.CHECKSUM), state("org.example.chess"))
        assertFalse(File(app.cacheDir, "apk/org.example.chess.apk").exists())
        ApkInstallManager.installApk(app, "org.example.gone", server.url + "/files/gone.apk", "00", 1L)
        // A 404 on the download fails as NETWORK, with the HTTP status as the message.
        assertEquals(Failed(FailureReason.NETWORK, "HTTP 404"), state("org.example.gone"))
    }

    @Test
    fun receiverFailuresAndUserAction() {
        deliver("a.blocked", PackageInstaller.STATUS_FAILURE_BLOCKED)
        assertEquals(Failed(FailureReason.BLOCKED), state("a.blocked"))
        deliver("a.aborted", PackageInstaller.STATUS_FAILURE_ABORTED)
        assertEquals(Failed(FailureReason.ABORTED), state("a.aborted"))
        deliver("a.conflict", PackageInstaller.STATUS_FAILURE_CONFLICT)
        // A status without its own reason becomes INSTALL, with "status" and the code as the
        // message unless EXTRA_STATUS_MESSAGE supplies one.
        assertEquals(Failed(FailureReason.INSTALL, "status 5"), state("a.conflict"))
        deliver("a.storage", PackageInstaller.STATUS_FAILURE_STORAGE) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "full") }
        assertEquals(Failed(FailureReason.INSTALL, "full"), state("a.storage"))

        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // PENDING_USER_ACTION starts the enclosed confirmation intent with NEW_TASK, which a start
        // from outside an Activity requires, and records no state for the package.
        deliver("a.prompt", PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        val started = shadowOf(app).nextStartedActivity
        assertEquals(confirm.action, started.action)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        assertEquals(null, state("a.prompt"))
    }
}
