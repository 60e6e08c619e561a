/*
 * A periodic background check that compares the store's version list with the installed apps and
 * posts one notification naming those that are behind. A failed fetch ends the work silently. The
 * notification uses a fixed id, so a later check replaces the earlier notice instead of adding
 * another.
 */
package uz.ilovabozor.client.data

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import unnamed.ApiClient
import unnamed.CoroutineWorker
import unnamed.NotificationChannels

/**
 * The background update check: store versions against the installed packages' version codes. One
 * notification names the apps with a newer version; none when nothing is newer or the fetch fails.
 */
class UpdateWorker(context: Context) : CoroutineWorker(context) {
    override suspend fun doWork() {
        val versions = runCatching { ApiClient.fetchVersions() }.getOrNull() ?: return
        val newer = versions.filter { entry ->
            try {
                // Only a strictly lower installed code counts, so equal codes mean the app is
                // current.
                context.packageManager.getPackageInfo(entry.packageName, 0).longVersionCode < entry.versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                // A package from the store list that is not on the device is never offered as an
                // update.
                false
            }
        }
        if (newer.isEmpty()) return
        val notification = Notification.Builder(context, NotificationChannels.UPDATES)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("Updates available")
            .setContentText(newer.joinToString(", ") { it.name })
            .build()
        context.getSystemService(NotificationManager::class.java)!!.notify(NOTIFICATION_ID, notification)
    }

    companion object {
        const val NOTIFICATION_ID = 1
    }
}
