// Stand-in for the UI toolkit's scrolling and animation internals that FlingScrollController and
// SnapAnimationContinuation call under these short names: plain interfaces for what a caller hands in,
// value types that do their real work, and an animation that steps to its target in 16 ms frames.
package unnamed

import android.view.View
import java.lang.reflect.Method
import kotlin.math.roundToInt

/** Scroll state: c() and a() say whether it can still scroll either way; d runs a block on its scope. */
interface yf1 {
    fun a(): Boolean
    fun c(): Boolean
    suspend fun d(priority: au0, block: suspend (kf1) -> Unit)
}

/** Overscroll effect: e() says whether it is in progress; b lets it take part in a fling. */
interface w5 {
    fun e(): Boolean
    suspend fun b(velocity: Long, fling: suspend (ry1) -> ry1)
}

/** Fling behaviour: flings the scope with a start velocity and answers the velocity left. */
interface au {
    suspend fun a(scope: kf1, velocity: Float): Float
}

/** A fling behaviour that settles on snap positions; settleFling leaves it to a new animation that takes over. */
interface SnapFlingBehavior : au

/** A scope that scrolls by a delta and answers what it consumed. */
interface kf1 {
    fun a(delta: Float): Float
}

/** Nested-scroll parent: O0() is the dispatcher; r0 takes part before a scroll, O after it. */
interface sv0 {
    fun O0(): sv0?
    fun r0(source: Int, available: Long): Long
    fun O(source: Int, consumed: Long, available: Long): Long
}

/** Velocity tracker handed in by the caller. */
interface vf1

enum class au0 { Default }

typealias e01 = Axis

typealias s70 = suspend (dg1) -> Unit

/** Holder of the nested-scroll node, b. */
open class ae(var b: Any? = null)

/** Host node: r says whether it is attached to a view, which s4.U returns. */
open class xf1(var r: Boolean = false, var view: View? = null)

/** The host view; Q0 caches ViewTreeObserver.dispatchOnScrollChanged. */
open class e4(context: android.content.Context) : View(context) {
    companion object {
        var Q0: Method? = null
    }
}

object s4 {
    fun U(node: xf1): View = node.view!!
}

/** The default scroll source, which consumes every delta. */
object tf1 {
    val a: kf1 = object : kf1 {
        override fun a(delta: Float) = delta
    }
}

/** Mutable cells for a long, a float, a boolean and an object. */
class ia1 { var e = 0L }
class ga1 { var e = 0f }
class fa1 { var e = false }
class ja1 { var e: Any? = null }

private fun pack(x: Float, y: Float) = (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xFFFFFFFFL)
private fun xOf(v: Long) = Float.fromBits((v shr 32).toInt())
private fun yOf(v: Long) = Float.fromBits(v.toInt())

/** A velocity packed as X float bits in the high 32 bits and Y in the low 32. */
data class ry1(val value: Long) {
    companion object {
        /** Copy with x and y; a set bit in mask (1 = x, 2 = y) keeps that component. */
        fun a(v: Long, x: Float, y: Float, mask: Int) =
            pack(if (mask and 1 != 0) xOf(v) else x, if (mask and 2 != 0) yOf(v) else y)
    }
}

/** Offsets packed as in ry1. */
object px0 {
    fun d(a: Long, b: Long) = pack(xOf(a) - xOf(b), yOf(a) - yOf(b))
    fun e(a: Long, b: Long) = pack(xOf(a) + xOf(b), yOf(a) + yOf(b))
    fun f(factor: Float, v: Long) = pack(xOf(v) * factor, yOf(v) * factor)

    /** Copy; a set bit in mask (1 = x, 2 = y) keeps that component, the other becomes value. */
    fun a(v: Long, value: Float, mask: Int) =
        pack(if (mask and 1 != 0) xOf(v) else value, if (mask and 2 != 0) yOf(v) else value)
}

/** An animation state; f holds its current value. */
class y9(value: Float) {
    val f = ObservableValue(value)
}

/** The snap's mode: c asks for a delta to be applied at once. */
class ds0(var c: Boolean)

object oi {
    fun m(state: y9, value: Float) = y9(value)
}

object lq0 {
    fun Z(value: Float) = value.roundToInt()
}

/** Easing curve; c is linear. */
fun interface e00 {
    fun a(fraction: Float): Float

    companion object {
        val c = e00 { it }
    }
}

/** A timed animation spec. */
class j91(val durationMillis: Int, val easing: e00) {
    companion object {
        fun D(durationMillis: Int, easing: e00, mask: Int) = j91(durationMillis, easing)
    }
}

object ia0 {
    /** Animates state to target in 16 ms frames of the spec's duration, calling onFrame after each. */
    suspend fun d(state: y9, target: Float, spec: j91, onFrame: (y9) -> Unit) {
        val start = (state.f.value as Number).toFloat()
        var time = 0
        do {
            time = minOf(time + 16, spec.durationMillis)
            val fraction = if (spec.durationMillis <= 0) 1f else time.toFloat() / spec.durationMillis
            state.f.value = start + (target - start) * spec.easing.a(fraction)
            onFrame(state)
            kotlinx.coroutines.yield()
        } while (time < spec.durationMillis)
    }
}
