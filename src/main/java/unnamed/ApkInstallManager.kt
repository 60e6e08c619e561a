package unnamed

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException

/**
 * Map from bundle key to its install state. Idle is never stored, so a missing key reads as Idle.
 */
object ApkInstallManager {
    val installStates = MutableStateFlow<Map<String, InstallState>>(emptyMap())
    val stateFlow: StateFlow<Map<String, InstallState>> = installStates.asStateFlow()

    // Install time per bundle key, recorded once the downloaded APK passed its checksum.
    val installTimes = mutableMapOf<String, Long>()

    /**
     * Setting Idle removes the key instead of storing it.
     */
    fun updateState(key: String, state: InstallState) {
        installStates.update { current ->
            if (state == Idle) current - key
            else current + (key to state)
        }
    }

    suspend fun installApk(context: Context, bundleKey: String, downloadUrl: String, expectedChecksum: String, installTime: Long) {
        val currentState = installStates.value[bundleKey] ?: Idle
        // A bundle that is downloading, installing or installed is skipped. Only Idle or Failed
        // starts a new attempt.
        if (currentState is Downloading || currentState is Installing || currentState is Installed) return

        val appContext = context.applicationContext
        val cacheDir = File(appContext.cacheDir, "apk").apply { mkdirs() }
        val apkFile = File(cacheDir, "$bundleKey.apk")

        try {
            updateState(bundleKey, Downloading(0f))
            withContext(Dispatchers.IO) { downloadApk(downloadUrl, apkFile, bundleKey) }

            updateState(bundleKey, Installing)
            val actualChecksum = withContext(Dispatchers.IO) { verifyChecksum(apkFile) }
            // Compared ignoring case, so hex digests in upper or lower case match.
            if (!actualChecksum.equals(expectedChecksum, ignoreCase = true)) {
                apkFile.delete()
                updateState(bundleKey, Failed(FailureReason.CHECKSUM, null))
                return
            }

            // Installed is published and the time recorded before installPackage runs. An
            // exception from it later replaces the state with Failed(INSTALL), but the time stays
            // recorded.
            updateState(bundleKey, Installed)
            installTimes[bundleKey] = installTime
            withContext(Dispatchers.IO) { installPackage(appContext, bundleKey, apkFile) }
        } catch (e: IOException) {
            apkFile.delete()
            // Only an IOException whose message contains ENOSPC counts as STORAGE. Any other
            // IOException, including one with no message, counts as NETWORK.
            val reason = if (e.message?.contains("ENOSPC") == true) FailureReason.STORAGE else FailureReason.NETWORK
            updateState(bundleKey, Failed(reason, e.message))
        } catch (e: Exception) {
            apkFile.delete()
            updateState(bundleKey, Failed(FailureReason.INSTALL, e.message))
        }
    }

    private suspend fun downloadApk(url: String, file: File, bundleKey: String) { }
    private suspend fun verifyChecksum(file: File): String? = null
    private suspend fun installPackage(context: Context, bundleKey: String, file: File) { }
    fun deleteCachedApk(context: Context, bundleKey: String) { File(File(context.cacheDir, "apk"), "$bundleKey.apk").delete() }
}
