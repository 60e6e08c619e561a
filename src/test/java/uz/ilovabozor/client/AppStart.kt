/*
 * A start-up trace with no assertions. It points ApiClient at a local StoreServer and gives the
 * Robolectric package manager the weather app at version code 39, one below the store's. After
 * running the main looper, it prints the notification channels, each unique scheduled work with
 * its interval, flex and network requirement, and every posted notification. use closes the server
 * when the trace ends.
 */
package uz.ilovabozor.client

import android.app.Notification
import android.app.NotificationManager
import android.content.pm.PackageInfo
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StoreServer
import unnamed.ApiClient
import unnamed.WorkScheduler

/** The app's start under Robolectric against the store stand-in (README: mvn -q test -Dtest=AppStart). */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() = StoreServer().use { server ->
        val app = RuntimeEnvironment.getApplication()
        ApiClient.base = server.url
        println("store stand-in at ${server.url}; the device has org.example.weather 39 installed")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "org.example.weather"; longVersionCode = 39 })
        // This runs everything posted to the main looper, so any notification from work that ran
        // is included in the printout below.
        shadowOf(Looper.getMainLooper()).idle()
        val notifications = app.getSystemService(NotificationManager::class.java)!!
        notifications.notificationChannels.forEach { println("channel: ${it.id} (${it.name})") }
        WorkScheduler.getInstance(app).unique.forEach { (name, work) ->
            println("scheduled: $name, ${work.spec.workerClass.simpleName} every ${work.spec.intervalDuration} ms, " +
                "flex ${work.spec.flexDuration} ms, network ${work.spec.constraints?.requiredNetwork}")
        }
        shadowOf(notifications).allNotifications.forEach {
            println("posted on ${it.channelId}: ${it.extras.getString(Notification.EXTRA_TITLE)}: ${it.extras.getString(Notification.EXTRA_TEXT)}")
        }
    }
}
