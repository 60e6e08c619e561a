/*
 * Keeps the app's counters in the private "app_preferences" SharedPreferences. bind must run
 * before any CounterPreference is read or written, because every read and write goes through the
 * shared prefs field and only bind sets it.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences

/** The app's own settings, kept in its SharedPreferences, which the Application binds at start. */
object AppPreferences {
    /**
     * Reading this before bind throws, as for any unset lateinit property.
     */
    internal lateinit var prefs: SharedPreferences

    /** Successful installs. */
    @JvmField
    val updateOpen = CounterPreference("update_open")

    @JvmStatic
    fun bind(context: Context) {
        prefs = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)
    }
}

/** A count kept under key; getValue and set read and write it. */
class CounterPreference(val key: String) {
    fun getValue(): Int = AppPreferences.prefs.getInt(key, 0)

    fun set(thisRef: Any?, value: Int) {
        // apply writes in the background, and a later getValue in the same process already sees
        // the new count.
        AppPreferences.prefs.edit().putInt(key, value).apply()
    }
}
