package unnamed

import android.view.ViewTreeObserver
import java.lang.reflect.Method

class FlingScrollController(
    var scrollConfig: yf1,
    var decayAnimation: w5?,
    var scrollJob: au,
    var orientation: e01,
    var reverseDirection: Boolean,
    var nodeHolder: ae,
    val hostView: xf1,
    val velocityTracker: vf1,
) {
    var flinging: Boolean = false

    var state: Byte = 1

    var scrollSource: kf1 = tf1.a

    val scrollScope = dg1(this)
    val animationHandler = w81(this, 7)

    /**
     * flinging is true only while dispatchAnimation runs and is reset even if it throws or is
     * cancelled. The result is the velocity left in currentVelocity after the animation.
     */
    suspend fun animateFling(startVelocity: Long): ry1 {
        val currentVelocity = ia1()
        currentVelocity.e = startVelocity
        flinging = true
        try {
            dispatchAnimation(au0.Default, cg1(this, currentVelocity, startVelocity, null))
        } finally {
            flinging = false
        }
        return ry1(currentVelocity.e)
    }

    // true if the scroll config reports c() or a(), or the animation's e() is true
    fun canConsumeFling(): Boolean =
        scrollConfig.c() ||
        scrollConfig.a() ||
        (decayAnimation?.e() == true)

    suspend fun settleFling(
        velocity: Long,
        newAnimation: Boolean,
    ) {
        if (newAnimation && scrollJob is SnapFlingBehavior) return

        // keep only the component along the orientation axis
        val signedVelocity = ry1.a(velocity, 0f, 0f,
            if (orientation == e01.Horizontal) 1 else 2)

        val innerCoroutine = eg1(this, null)

        val currentAnimation = decayAnimation
        if (currentAnimation != null && canConsumeFling()) {
            currentAnimation.b(signedVelocity, innerCoroutine)
        } else {
            innerCoroutine.invoke(ry1(signedVelocity))
        }
    }

    /**
     * The parent sees the delta first (pre). Only what remains goes to the scope, and the parent
     * then gets the leftover (post). The result is pre + applied + post.
     */
    fun performScroll(scope: kf1, delta: Long, source: Int): Long {
        val parent = (nodeHolder.b as sv0?)?.O0()
        val pre = parent?.r0(source, delta) ?: 0L
        val available = px0.d(delta, pre)
        // Reversal is applied before and after scope.a, so the scope sees the flipped direction
        // and the caller gets its own coordinates back.
        val applied = applyReverse(toPackedOffset(scope.a(toAxisFloat(applyReverse(
            if (orientation == e01.Horizontal) px0.a(available, 0f, 1) else px0.a(available, 0f, 2))))))
        if (hostView.r) {
            val viewTreeObserver: ViewTreeObserver = (s4.U(hostView) as e4).viewTreeObserver
            // dispatchOnScrollChanged is not public API, so it is looked up by reflection and cached
            try {
                // Cached in e4.Q0 so the reflective lookup runs once. Any failure is swallowed and
                // only skips the scroll-changed notification.
                var method: Method? = e4.Q0
                if (method == null) {
                    method = viewTreeObserver.javaClass.getDeclaredMethod("dispatchOnScrollChanged")
                    method.isAccessible = true
                    e4.Q0 = method
                }
                method.invoke(viewTreeObserver)
            } catch (e: Exception) {
            }
        }
        val remaining = px0.d(available, applied)
        val postParent = (nodeHolder.b as sv0?)?.O0()
        val post = postParent?.O(source, applied, remaining) ?: 0L
        return px0.e(px0.e(pre, applied), post)
    }

    fun reverseIfNeeded(delta: Float): Float =
        if (reverseDirection) delta * -1f else delta

    fun applyReverse(v: Long): Long =
        if (reverseDirection) px0.f(-1f, v) else v

    suspend fun dispatchAnimation(priority: au0, block: s70) {
        scrollConfig.d(priority, f(this, block, null, 15))
    }

    /**
     * Offsets pack X float bits in the high 32 bits and Y in the low 32.
     */
    fun toAxisFloat(v: Long): Float =
        Float.fromBits((if (orientation == e01.Horizontal) (v shr 32) else (v and 0xFFFFFFFFL)).toInt())

    // packs the value into the orientation's half of the offset, the other half is 0f
    fun toPackedOffset(f: Float): Long {
        // Also true for -0f, so both zeros give 0L. Otherwise, horizontal 1f packs to
        // 0x3F800000_00000000.
        if (f == 0.0f) return 0L
        if (orientation == e01.Horizontal)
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
            if (orientation == e01.Vertical) Float.fromBits((v and 0xFFFFFFFFL).toInt()) else 0f
        } else {
            if (orientation == e01.Horizontal) Float.fromBits((v shr 32).toInt()) else 0f
        }
    }
}
