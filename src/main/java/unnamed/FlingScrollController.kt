package unnamed

import android.view.ViewTreeObserver
import java.lang.reflect.Method
import kotlin.jvm.internal.Ref

class FlingScrollController(
    var scrollableState: ScrollableState,
    var overscrollEffect: OverscrollEffect?,
    var flingBehavior: FlingBehavior,
    var orientation: Axis,
    var reverseDirection: Boolean,
    var nodeHolder: NestedScrollNodeHolder,
    val hostView: HostNode,
    val velocityTracker: VelocityTracker,
) {
    var flinging: Boolean = false

    var state: Byte = 1

    var scrollSource: ScrollScope = ScrollScopes.consumeAll

    val scrollScope = NestedScrollScope(this)
    val animationHandler = AnimationHandler(this, 7)

    /**
     * flinging is true only while dispatchAnimation runs and is reset even if it throws or is
     * cancelled. The result is the velocity left in currentVelocity after the animation.
     */
    suspend fun animateFling(startVelocity: Long): Velocity {
        val currentVelocity = Ref.LongRef()
        currentVelocity.element = startVelocity
        flinging = true
        try {
            dispatchAnimation(MutatePriority.Default, FlingBlock(this, currentVelocity, startVelocity, null))
        } finally {
            flinging = false
        }
        return Velocity(currentVelocity.element)
    }

    // true if the state can still scroll either way, or the overscroll effect is in progress
    fun canConsumeFling(): Boolean =
        scrollableState.canScrollForward() ||
        scrollableState.canScrollBackward() ||
        (overscrollEffect?.isInProgress() == true)

    suspend fun settleFling(
        velocity: Long,
        newAnimation: Boolean,
    ) {
        if (newAnimation && flingBehavior is SnapFlingBehavior) return

        // keep only the component along the orientation axis
        val signedVelocity = Velocity.copy(velocity, 0f, 0f,
            if (orientation == Axis.Horizontal) 1 else 2)

        val innerCoroutine = AnimateFlingBlock(this, null)

        val overscroll = overscrollEffect
        if (overscroll != null && canConsumeFling()) {
            overscroll.applyToFling(signedVelocity, innerCoroutine)
        } else {
            innerCoroutine.invoke(Velocity(signedVelocity))
        }
    }

    /**
     * The parent sees the delta first (pre). Only what remains goes to the scope, and the parent
     * then gets the leftover (post). The result is pre + applied + post.
     */
    fun performScroll(scope: ScrollScope, delta: Long, source: Int): Long {
        val parent = (nodeHolder.node as NestedScrollConnection?)?.parentConnection()
        val pre = parent?.onPreScroll(source, delta) ?: 0L
        val available = Offsets.minus(delta, pre)
        // Reversal is applied before and after scope.scrollBy, so the scope sees the flipped direction
        // and the caller gets its own coordinates back.
        val applied = applyReverse(toPackedOffset(scope.scrollBy(toAxisFloat(applyReverse(
            if (orientation == Axis.Horizontal) Offsets.copy(available, 0f, 1) else Offsets.copy(available, 0f, 2))))))
        if (hostView.isAttached) {
            val viewTreeObserver: ViewTreeObserver = HostViews.requireView(hostView).viewTreeObserver
            // dispatchOnScrollChanged is not public API, so it is looked up by reflection and cached
            try {
                // Cached in HostViews.dispatchOnScrollChangedMethod so the reflective lookup runs once.
                // Any failure is swallowed and only skips the scroll-changed notification.
                var method: Method? = HostViews.dispatchOnScrollChangedMethod
                if (method == null) {
                    method = viewTreeObserver.javaClass.getDeclaredMethod("dispatchOnScrollChanged")
                    method.isAccessible = true
                    HostViews.dispatchOnScrollChangedMethod = method
                }
                method.invoke(viewTreeObserver)
            } catch (e: Exception) {
            }
        }
        val remaining = Offsets.minus(available, applied)
        val postParent = (nodeHolder.node as NestedScrollConnection?)?.parentConnection()
        val post = postParent?.onPostScroll(source, applied, remaining) ?: 0L
        return Offsets.plus(Offsets.plus(pre, applied), post)
    }

    fun reverseIfNeeded(delta: Float): Float =
        if (reverseDirection) delta * -1f else delta

    fun applyReverse(v: Long): Long =
        if (reverseDirection) Offsets.times(-1f, v) else v

    suspend fun dispatchAnimation(priority: MutatePriority, block: ScrollBlock) {
        scrollableState.scroll(priority, ScrollSourceBlock(this, block, null, 15))
    }

    /**
     * Offsets pack X float bits in the high 32 bits and Y in the low 32.
     */
    fun toAxisFloat(v: Long): Float =
        Float.fromBits((if (orientation == Axis.Horizontal) (v shr 32) else (v and 0xFFFFFFFFL)).toInt())

    // packs the value into the orientation's half of the offset, the other half is 0f
    fun toPackedOffset(f: Float): Long {
        // Also true for -0f, so both zeros give 0L. Otherwise, horizontal 1f packs to
        // 0x3F800000_00000000.
        if (f == 0.0f) return 0L
        if (orientation == Axis.Horizontal)
            return (f.toRawBits().toLong() shl 32) or (0f.toRawBits().toLong() and 0xFFFFFFFFL)
        else
            return (0f.toRawBits().toLong() shl 32) or (f.toRawBits().toLong() and 0xFFFFFFFFL)
    }

    // returns the component along the orientation only when the vector leans toward that axis
    fun dominantAxis(v: Long): Float {
        val absY = Math.abs(Float.fromBits((v and 0xFFFFFFFFL).toInt()))
        val absX = Math.abs(Float.fromBits((v shr 32).toInt()))
        val angle = Math.atan2(absY.toDouble(), absX.toDouble()).toFloat()
        // An angle of at least 45° means |y| >= |x|, and a tie goes to vertical. (3, 4) gives the
        // Y component; (4, 3) gives 0f for a vertical orientation.
        return if (angle >= (Math.PI / 4)) {
            if (orientation == Axis.Vertical) Float.fromBits((v and 0xFFFFFFFFL).toInt()) else 0f
        } else {
            if (orientation == Axis.Horizontal) Float.fromBits((v shr 32).toInt()) else 0f
        }
    }
}
