// Stand-in for the UI toolkit's scrolling and animation internals that FlingScrollController and
// SnapAnimationContinuation call: plain interfaces for what a caller hands in,
// value types that do their real work, and an animation that steps to its target in 16 ms frames.
package unnamed

import android.view.View
import java.lang.reflect.Method

/** Scroll state: whether it can still scroll either way; scroll runs a block on its scope. */
interface ScrollableState {
    fun canScrollBackward(): Boolean
    fun canScrollForward(): Boolean
    suspend fun scroll(priority: MutatePriority, block: suspend (ScrollScope) -> Unit)
}

/** Overscroll effect: whether it is in progress; applyToFling lets it take part in a fling. */
interface OverscrollEffect {
    fun isInProgress(): Boolean
    suspend fun applyToFling(velocity: Long, fling: suspend (Velocity) -> Velocity)
}

/** Fling behaviour: flings the scope with a start velocity and answers the velocity left. */
interface FlingBehavior {
    suspend fun performFling(scope: ScrollScope, velocity: Float): Float
}

/** A fling behaviour that settles on snap positions; settleFling leaves it to a new animation that takes over. */
interface SnapFlingBehavior : FlingBehavior

/** A scope that scrolls by a delta and answers what it consumed. */
interface ScrollScope {
    fun scrollBy(delta: Float): Float
}

/** Nested-scroll parent: parentConnection() is the dispatcher; onPreScroll takes part before a scroll, onPostScroll after it. */
interface NestedScrollConnection {
    fun parentConnection(): NestedScrollConnection?
    fun onPreScroll(source: Int, available: Long): Long
    fun onPostScroll(source: Int, consumed: Long, available: Long): Long
}

/** Velocity tracker handed in by the caller. */
interface VelocityTracker

enum class MutatePriority { Default }

typealias ScrollBlock = suspend (NestedScrollScope) -> Unit

/** Holder of the nested-scroll node. */
open class NestedScrollNodeHolder(var node: Any? = null)

/** Host node: isAttached says whether it is attached to a view, which HostViews.requireView returns. */
open class HostNode(var isAttached: Boolean = false, var view: View? = null)

/** A node's view; dispatchOnScrollChangedMethod caches ViewTreeObserver.dispatchOnScrollChanged. */
object HostViews {
    var dispatchOnScrollChangedMethod: Method? = null

    /**
     * isAttached goes unchecked, so only a missing view fails, with a NullPointerException; the
     * toolkit throws IllegalStateException for a node that is not attached.
     */
    fun requireView(node: HostNode): View = node.view!!
}

/** The default scroll source, which consumes every delta. */
object ScrollScopes {
    val consumeAll: ScrollScope = object : ScrollScope {
        override fun scrollBy(delta: Float) = delta
    }
}

private fun pack(x: Float, y: Float) = (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xFFFFFFFFL)
private fun xOf(v: Long) = Float.fromBits((v shr 32).toInt())
private fun yOf(v: Long) = Float.fromBits(v.toInt())

/** A velocity packed as X float bits in the high 32 bits and Y in the low 32. */
data class Velocity(val value: Long) {
    companion object {
        /** Copy with x and y; a set bit in mask (1 = x, 2 = y) keeps that component. */
        fun copy(v: Long, x: Float, y: Float, mask: Int) =
            pack(if (mask and 1 != 0) xOf(v) else x, if (mask and 2 != 0) yOf(v) else y)
    }
}

/** Offsets packed as in Velocity. */
object Offsets {
    fun minus(a: Long, b: Long) = pack(xOf(a) - xOf(b), yOf(a) - yOf(b))
    fun plus(a: Long, b: Long) = pack(xOf(a) + xOf(b), yOf(a) + yOf(b))
    fun times(factor: Float, v: Long) = pack(xOf(v) * factor, yOf(v) * factor)

    /** Copy; a set bit in mask (1 = x, 2 = y) keeps that component, the other becomes value. */
    fun copy(v: Long, value: Float, mask: Int) =
        pack(if (mask and 1 != 0) xOf(v) else value, if (mask and 2 != 0) yOf(v) else value)
}

/** An animation state; current holds its value. */
class AnimationState(value: Float) {
    val current = ObservableValue(value)
}

/** The snap's mode: applyImmediately asks for a delta to be applied at once. */
class SnapMode(var applyImmediately: Boolean)

object AnimationStates {
    /**
     * Only the value carries over; the toolkit's copy also keeps the velocity, frame times and
     * running flag of the state it copies.
     */
    fun copy(state: AnimationState, value: Float) = AnimationState(value)
}

/** Easing curve. */
fun interface Easing {
    fun transform(fraction: Float): Float

    companion object {
        val Linear = Easing { it }
    }
}

/** A timed animation spec. */
class TweenSpec(val durationMillis: Int, val easing: Easing) {
    companion object {
        /**
         * mask is ignored here; the toolkit's tween fills left-out arguments with 300 ms and
         * FastOutSlowInEasing.
         */
        fun create(durationMillis: Int, easing: Easing, mask: Int) = TweenSpec(durationMillis, easing)
    }
}

object Animations {
    /** Animates state to target in 16 ms frames of the spec's duration, calling onFrame after each. */
    suspend fun animateTo(state: AnimationState, target: Float, spec: TweenSpec, onFrame: (AnimationState) -> Unit) {
        val start = (state.current.value as Number).toFloat()
        var time = 0
        // Fixed 16 ms steps with a yield between them, not frames of a frame clock: a 100 ms spec
        // takes seven steps (16, 32, 48, 64, 80, 96, 100) however fast they run.
        do {
            time = minOf(time + 16, spec.durationMillis)
            val fraction = if (spec.durationMillis <= 0) 1f else time.toFloat() / spec.durationMillis
            state.current.value = start + (target - start) * spec.easing.transform(fraction)
            onFrame(state)
            kotlinx.coroutines.yield()
        } while (time < spec.durationMillis)
    }
}
