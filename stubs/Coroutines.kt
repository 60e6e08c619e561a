// Stand-in for the Kotlin compiler's and kotlinx.coroutines' helpers that InstallReceiver calls under these
// names; each hands on to kotlinx.coroutines.
package unnamed

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

object BackgroundDispatchers {
    @JvmField
    val background: CoroutineDispatcher = Dispatchers.IO
}

object Scopes {
    @JvmStatic
    fun create(context: CoroutineContext) = CoroutineScope(context)
}

object Launchers {
    /** launch with defaults: bit 1 of mask leaves out context, bit 2 start. */
    @JvmStatic
    fun launch(scope: CoroutineScope, context: CoroutineContext?, start: CoroutineStart?,
               block: suspend CoroutineScope.() -> Unit, mask: Int): Job =
        scope.launch(if (mask and 1 != 0) EmptyCoroutineContext else context!!,
            if (mask and 2 != 0) CoroutineStart.DEFAULT else start!!, block)
}
