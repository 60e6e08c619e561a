/*
 * Robolectric tests of the Application's start-up and network reading. They check that start
 * creates the "updates" channel and one unique twelve-hour update work needing a connection, and
 * that the work survives a second onCreate. They also check that the check posts nothing while the
 * network is down and then names only the outdated app, and how NetworkStateHelper reads
 * connectivity, including when the system refuses with SecurityException.
 */
package uz.ilovabozor.client

import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.IConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import stubs.StoreServer
import unnamed.ApiClient
import unnamed.NetworkRequirement
import unnamed.NetworkState
import unnamed.NetworkStateHelper
import unnamed.WorkScheduler
import java.lang.reflect.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * The cast only succeeds when Robolectric built the app's own Application class, whose
     * onCreate is called again below.
     */
    private val app = RuntimeEnvironment.getApplication() as IlovaBozorApp
    private val server = StoreServer().also { ApiClient.base = it.url }
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
    /**
     * This is a getter, so each read sees the notifications posted up to that moment.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @After
    fun stop() = server.close()

    private fun installed(pkg: String, versionCode: Long) =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg; longVersionCode = versionCode })

    /**
     * Sets the info as the active network on the shadow manager and returns it, so callers can
     * adjust it further, as with setRoaming.
     */
    private fun network(state: NetworkInfo.State, type: Int = ConnectivityManager.TYPE_WIFI) = ShadowNetworkInfo.newInstance(
        null, type, 0, true, state).also { shadowOf(connectivity).setActiveNetworkInfo(it) }

    @Test
    fun startCreatesTheChannelAndKeepsOneUpdateWork() {
        assertEquals("updates", app.getSystemService(NotificationManager::class.java)!!.notificationChannels.single().id)
        val scheduler = WorkScheduler.getInstance(app)
        val work = scheduler.unique.getValue("ilovabozor-updates")
        // 43200000 ms is twelve hours, used for both interval and flex.
        assertEquals(43200000L to 43200000L, work.spec.intervalDuration to work.spec.flexDuration)
        assertEquals(NetworkRequirement.CONNECTED, work.spec.constraints!!.requiredNetwork)
        app.onCreate()
        // The same work object stays the only entry after a second start, so start-up keeps the
        // existing work instead of adding or replacing it.
        assertSame(work, scheduler.unique.values.single())

        // Every installed app is current: the check runs and posts nothing.
        installed("org.example.notes", 21)
        // Idling lets the check run. Notes at 21 equals the store's code, so nothing is newer.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun checkWaitsForANetworkThenNamesTheOutdatedApp() {
        installed("org.example.weather", 39)
        installed("org.example.notes", 21)
        // While disconnected, the work needing a connection does not run, so nothing is posted.
        network(NetworkInfo.State.DISCONNECTED)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(notifications.isEmpty())

        network(NetworkInfo.State.CONNECTED)
        // After connecting, a minute of simulated time lets the waiting work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        val posted = notifications.single()
        assertEquals("updates", posted.channelId)
        // Only weather, at 39 against the store's 40, is behind; notes is current. "android.text"
        // is the key of Notification.EXTRA_TEXT.
        assertEquals("Weather", posted.extras.getString("android.text"))
    }

    @Test
    fun networkState() {
        // The first case is a roaming mobile network with the validated capability and the flag
        // true; the second is plain Wi-Fi with no capabilities and the flag false.
        network(NetworkInfo.State.CONNECTED, ConnectivityManager.TYPE_MOBILE).setRoaming(true)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
        assertEquals(NetworkState(true, true, true, false, true), NetworkStateHelper.getNetworkState(connectivity, true))
        network(NetworkInfo.State.CONNECTED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance())
        assertEquals(NetworkState(true, false, false, true, false), NetworkStateHelper.getNetworkState(connectivity, false))

        class Refusing(val infoToo: Boolean) : ConnectivityManager(app,
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IConnectivityManager::class.java)) { _, _, _ -> null } as IConnectivityManager) {
            override fun getActiveNetworkInfo() = if (infoToo) throw SecurityException() else network(NetworkInfo.State.CONNECTED)
            override fun getNetworkCapabilities(network: Network?): NetworkCapabilities? = throw SecurityException()
            override fun isActiveNetworkMetered() = false
        }
        // When only the capabilities refuse, the result equals the plain Wi-Fi one; when the
        // active info refuses too, the first field also turns false.
        assertEquals(NetworkState(true, false, false, true, false), NetworkStateHelper.getNetworkState(Refusing(false), false))
        assertEquals(NetworkState(false, false, false, true, false), NetworkStateHelper.getNetworkState(Refusing(true), false))
    }
}
