/*
 * Registers the one channel, id "updates", that update notifications post to; creating it again
 * with the same id still leaves a single channel.
 */
package unnamed

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/** The channels the app posts to. */
object NotificationChannels {
    const val UPDATES = "updates"

    @JvmStatic
    fun create(context: Context) {
        context.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(UPDATES, "App updates", NotificationManager.IMPORTANCE_DEFAULT))
    }
}
