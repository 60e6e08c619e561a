/*
 * Downloads an APK into the app cache, checks its SHA-256 against an expected hex string and hands
 * it to the system PackageInstaller, publishing each package's progress as one map in a StateFlow.
 * installApk drives the sequence: Downloading with a fractional progress, Installing while
 * hashing, then Installed before the session is committed, or Failed or Idle on errors. Every
 * state change goes through updateState, which removes Idle entries. The final outcome of the
 * install arrives later as a broadcast to InstallReceiver, not as a return value here.
 */
package unnamed

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.DigestInputStream
import java.security.MessageDigest
import uz.ilovabozor.client.install.InstallReceiver

sealed class InstallState
object Idle : InstallState()
data class Downloading(val progress: Float) : InstallState()
object Installing : InstallState()
object Installed : InstallState()
data class Failed @JvmOverloads constructor(val reason: FailureReason, val message: String? = null) : InstallState()

enum class FailureReason { CHECKSUM, STORAGE, NETWORK, INSTALL, BLOCKED, ABORTED }

/**
 * Map from package name to its install state. Idle is never stored, so a missing key reads as Idle.
 */
object ApkInstallManager {
    val installStates = MutableStateFlow<Map<String, InstallState>>(emptyMap())
    val stateFlow: StateFlow<Map<String, InstallState>> = installStates.asStateFlow()

    // Install time per package name, recorded once the downloaded APK passed its checksum.
    @JvmField
    val installTimes = mutableMapOf<String, Long>()

    @JvmStatic
    fun updateState(key: String, state: InstallState) {
        // update retries the lambda if another writer changed the map in between, so progress
        // updates for different packages are not lost.
        installStates.update { current ->
            if (state == Idle) current - key
            else current + (key to state)
        }
    }

    suspend fun installApk(context: Context, packageName: String, downloadUrl: String, expectedChecksum: String, installTime: Long) {
        val currentState = installStates.value[packageName] ?: Idle
        // A package that is downloading, installing or installed is skipped. Only Idle or Failed
        // starts a new attempt.
        if (currentState is Downloading || currentState is Installing || currentState is Installed) return

        val appContext = context.applicationContext
        val cacheDir = File(appContext.cacheDir, "apk").apply { mkdirs() }
        // The file name depends only on the package name, so a new attempt overwrites an earlier
        // partial download.
        val apkFile = File(cacheDir, "$packageName.apk")

        try {
            // From here on, a later call for the same package returns at the guard above.
            updateState(packageName, Downloading(0f))
            withContext(Dispatchers.IO) { downloadApk(downloadUrl, apkFile, packageName) }

            updateState(packageName, Installing)
            val actualChecksum = withContext(Dispatchers.IO) { verifyChecksum(apkFile) }
            // verifyChecksum emits lowercase hex, so an expected value given in uppercase still
            // matches.
            if (!actualChecksum.equals(expectedChecksum, ignoreCase = true)) {
                apkFile.delete()
                updateState(packageName, Failed(FailureReason.CHECKSUM, null))
                return
            }

            // Installed is published and the time recorded before installPackage runs. An
            // exception from it later replaces the state with Failed(INSTALL), a cancellation with
            // Idle, but the time stays recorded.
            updateState(packageName, Installed)
            installTimes[packageName] = installTime
            withContext(Dispatchers.IO) { installPackage(appContext, packageName, apkFile) }
        } catch (e: IOException) {
            apkFile.delete()
            // An IOException whose message contains ENOSPC becomes STORAGE, and any other becomes
            // NETWORK, including the HTTP status error from downloadApk.
            val reason = if (e.message?.contains("ENOSPC") == true) FailureReason.STORAGE else FailureReason.NETWORK
            updateState(packageName, Failed(reason, e.message))
        } catch (e: CancellationException) {
            apkFile.delete()
            updateState(packageName, Idle)
            throw e
        } catch (e: Exception) {
            apkFile.delete()
            updateState(packageName, Failed(FailureReason.INSTALL, e.message))
        }
    }

    private suspend fun downloadApk(url: String, file: File, packageName: String) {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode}")
            // contentLengthLong is -1 when the length is unknown, and then no progress is
            // published beyond Downloading(0f).
            val total = conn.contentLengthLong
            var done = 0L
            conn.inputStream.use { input ->
                file.outputStream().use { out ->
                    val buf = ByteArray(8192)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // Progress is done over total, published after each chunk; for example,
                        // 4096 of 16384 bytes gives 0.25.
                        if (total > 0) updateState(packageName, Downloading(done.toFloat() / total))
                    }
                }
            }
        } finally {
            conn.disconnect()
        }
    }

    private suspend fun verifyChecksum(file: File): String? {
        val digest = MessageDigest.getInstance("SHA-256")
        // Reading through DigestInputStream feeds every byte into the digest, and the copied
        // output is discarded.
        DigestInputStream(file.inputStream(), digest).use { it.copyTo(OutputStream.nullOutputStream()) }
        // Each byte becomes two lowercase hex digits, so a SHA-256 gives 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private suspend fun installPackage(context: Context, packageName: String, file: File) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(packageName)
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            session.openWrite("base.apk", 0, file.length()).use { out ->
                file.inputStream().use { it.copyTo(out) }
                // fsync forces the written bytes to storage before the session is committed.
                session.fsync(out)
            }
            // The receiver keys every result by the package extra.
            val result = Intent(context, InstallReceiver::class.java).putExtra("uz.ilovabozor.client.PACKAGE", packageName)
            // Using sessionId as the request code keeps one session's PendingIntent from replacing
            // another's extras, and FLAG_MUTABLE lets the installer add its status extras.
            val pending = PendingIntent.getBroadcast(context, sessionId, result,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
            // commit returns at once, so a return from installPackage does not mean that the app
            // was installed.
            session.commit(pending.intentSender)
        }
    }

    @JvmStatic
    fun deleteCachedApk(context: Context, packageName: String) { File(File(context.cacheDir, "apk"), "$packageName.apk").delete() }
}
