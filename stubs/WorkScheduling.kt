// Stand-in for the background work library (an AAR, which Maven can't put on a class path): unique
// periodic work, run on Android's main looper when its window opens and its network need is met.
package unnamed

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.runBlocking

/** A worker; the scheduler creates it with the application context. */
abstract class CoroutineWorker(val context: Context) {
    abstract suspend fun doWork()
}

enum class NetworkRequirement { CONNECTED }

enum class DuplicatePolicy { KEEP }

class NetworkRequestWrapper(val request: Any?)

data class NetworkState(val isConnected: Boolean, val isValidated: Boolean, val isMetered: Boolean, val isNotRoaming: Boolean, val flag: Boolean)

/** What the work needs; only the network requirement is checked, the other needs are all off here. */
class JobConstraints(
    val networkRequest: NetworkRequestWrapper, val requiredNetwork: NetworkRequirement,
    charging: Boolean, deviceIdle: Boolean, batteryNotLow: Boolean, storageNotLow: Boolean,
    triggerDelay: Long, triggerMaxDelay: Long, contentTriggers: Set<*>,
)

class JobSpec(val workerClass: Class<*>) {
    @JvmField
    var intervalDuration = 0L
    @JvmField
    var flexDuration = 0L
    @JvmField
    var constraints: JobConstraints? = null
}

class PeriodicRequest(val spec: JobSpec)

class PeriodicRequestBuilder(workerClass: Class<*>, kind: Byte) {
    @JvmField
    val spec = JobSpec(workerClass)

    fun build() = PeriodicRequest(spec)
}

open class LogWriter {
    fun debug(tag: String, message: String, error: Throwable?) {
        Log.d(tag, message, error)
    }

    companion object {
        private val writer = LogWriter()

        @JvmStatic
        fun get() = writer

        @JvmStatic
        fun tagWithPrefix(tag: String) = "WS-$tag".take(23)
    }
}

class WorkChain(val scheduler: WorkScheduler, val name: String, val policy: DuplicatePolicy, val work: List<*>, flags: Int) {
    fun enqueue() = scheduler.enqueueUnique(name, policy, work.single() as PeriodicRequest)
}

/** One per application; unique holds the scheduled work by name. */
class WorkScheduler private constructor(val context: Context) {
    /**
     * Held in memory only, so it is lost with the process; the work library persists work in a
     * database.
     */
    val unique = LinkedHashMap<String, PeriodicRequest>()
    private val handler = Handler(Looper.getMainLooper())

    /** KEEP leaves work already scheduled under the name. */
    fun enqueueUnique(name: String, policy: DuplicatePolicy, request: PeriodicRequest) {
        if (name in unique) return
        unique[name] = request
        schedule(request, SystemClock.uptimeMillis())
    }

    // Each period's window opens interval minus flex after the period starts.
    private fun schedule(request: PeriodicRequest, periodStart: Long) {
        handler.postAtTime({ run(request, periodStart) },
            periodStart + request.spec.intervalDuration - request.spec.flexDuration)
    }

    private fun run(request: PeriodicRequest, periodStart: Long) {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        if (request.spec.constraints?.requiredNetwork == NetworkRequirement.CONNECTED &&
            !NetworkStateHelper.getNetworkState(connectivity, false).isConnected) {
            // Polled each minute, where the work library waits on network callbacks instead.
            handler.postDelayed({ run(request, periodStart) }, NETWORK_RETRY_MILLIS)
            return
        }
        val worker = request.spec.workerClass.getConstructor(Context::class.java).newInstance(context) as CoroutineWorker
        // Blocks the main looper; the library's CoroutineWorker runs on Dispatchers.Default.
        runBlocking { worker.doWork() }
        schedule(request, periodStart + request.spec.intervalDuration)
    }

    companion object {
        const val NETWORK_RETRY_MILLIS = 60_000L
        private var instance: WorkScheduler? = null

        @JvmStatic
        fun getInstance(context: Context): WorkScheduler {
            val app = context.applicationContext
            return instance?.takeIf { it.context === app } ?: WorkScheduler(app).also { instance = it }
        }
    }
}
