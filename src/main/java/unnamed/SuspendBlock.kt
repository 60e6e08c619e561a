/*
 * Reports a finished install to the store from a broadcast's asynchronous work. It reads the
 * installed version code and ANDROID_ID, sends them with the package name, and finishes the
 * PendingResult in finally, so the broadcast is released even when reading or reporting throws.
 */
package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.provider.Settings
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/**
 * Kind 8, the only kind the program creates: reports the install of pkg (the version code now installed
 * and the device id), then finishes the broadcast's PendingResult, also when the report fails.
 */
class SuspendBlock(
    val pkg: String,
    val startTime: Long,
    val context: Context,
    val pending: BroadcastReceiver.PendingResult,
    completion: Continuation<*>?,
    val kind: Byte,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // runCatching absorbs a missing package or a failed report, so the coroutine still
            // ends normally and reaches finally.
            runCatching {
                val versionCode = context.packageManager.getPackageInfo(pkg, 0).longVersionCode
                // A null ANDROID_ID is sent as an empty string.
                val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
                ApiClient.reportInstall(pkg, versionCode, deviceId)
            }
        } finally {
            pending.finish()
        }
    }
}
