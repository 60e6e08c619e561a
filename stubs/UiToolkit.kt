// Stand-in for the UI toolkit and Kotlin runtime internals that the program's Java pieces (SwipeAction,
// FlingAction, FloatBlender, EmptyRenderer, DefaultStyles, ThemeDefaults, BackCallbackInfo,
// SuspendContinuation) call under these names: called members only.
package unnamed

import android.graphics.Canvas
import kotlin.coroutines.Continuation

object Errors {
    @JvmStatic
    fun illegalArgument(message: String): Nothing = throw IllegalArgumentException(message)
}

enum class Axis { Horizontal, Vertical }

class BooleanHolder {
    @JvmField
    var value = false
}

/** What a drag gate asks of its drag. */
interface DragTarget {
    fun status(): Any?
    fun orientation(): Axis?
}

class LongCell(private var value: Long) {
    fun get() = value
    fun set(value: Long) {
        this.value = value
    }
}

/** A mutable state cell. */
class ObservableValue(var value: Any?)

/** A transition's clock: a frame advances it to a play time, measured from startTime. */
class PlaybackClock(@JvmField val owner: Owner, @JvmField val parent: PlaybackClock?) {
    class Owner {
        @JvmField
        val runningState = ObservableValue(false)
    }

    var isPaused = false
    @JvmField
    val startTime = LongCell(Long.MIN_VALUE)
    @JvmField
    val playTime = LongCell(0L)
    var time = 0L
        private set
    var snappedToEnd = false
        private set

    /** Moves the clock to playTime; snapToEnd says the animation ends at once (a zero duration scale). */
    fun advance(playTime: Long, snapToEnd: Boolean) {
        time = playTime
        snappedToEnd = snapToEnd
    }
}

/** A drawing context over a canvas of a packed size. */
class DrawingContext(val canvas: Canvas, var size: Long) {
    @JvmField
    val transform = TransformHandle(this)
}

class TransformHandle(private val context: DrawingContext) {
    /** Scales the canvas about pivot, packed as X float bits in the high 32 bits and Y in the low 32. */
    fun scale(x: Float, y: Float, pivot: Long) {
        val px = Float.fromBits((pivot shr 32).toInt())
        val py = Float.fromBits(pivot.toInt())
        context.canvas.translate(px, py)
        context.canvas.scale(x, y)
        context.canvas.translate(-px, -py)
    }
}

interface DrawArea {
    fun drawContext(): DrawingContext
}

fun interface DrawBlock {
    fun draw(area: DrawArea)
}

class LayerState(@JvmField val onInvalidate: () -> Unit, @JvmField var drawBlock: DrawBlock) {
    @JvmField
    var invalidated = false
    @JvmField
    var scaleX = 1f
    @JvmField
    var scaleY = 1f
}

object SharedUtils {
    /** Undoes the last canvas save and puts the size back. */
    @JvmStatic
    fun restoreCanvas(context: DrawingContext, size: Long) {
        context.canvas.restore()
        context.size = size
    }
}

/** A track of the given length, and a stop: the value at a position along it. */
class Track(val length: Float)
class Stop(val position: Float, val value: Float)

object Interpolation {
    /**
     * The value at position along track, linear between the neighbouring stops (sorted by position) and
     * the end stop's value beyond them. With mirrored true the position is measured from the track's end.
     */
    @JvmStatic
    fun blend(track: Track, mirrored: Boolean, stops: Array<Stop>, position: Float): Float {
        val at = if (mirrored) track.length - position else position
        val sorted = stops.sortedBy { it.position }
        if (at <= sorted.first().position) return sorted.first().value
        val upper = sorted.indexOfFirst { it.position >= at }
        if (upper < 0) return sorted.last().value
        val a = sorted[upper - 1]
        val b = sorted[upper]
        return a.value + (b.value - a.value) * (at - a.position) / (b.position - a.position)
    }
}

interface RenderContext
interface DrawTarget
interface RenderParams

class RenderOutput {
    var completed = false
        private set

    fun complete() {
        completed = true
    }
}

abstract class Renderer(val first: Int, val second: Int, val third: Int) {
    abstract fun render(context: RenderContext?, target: DrawTarget?, output: RenderOutput, params: RenderParams?, itemSource: ItemSource?)
}

/** A line height option over an alignment. */
class StyleOption(val alignment: Float, val trim: Int, val mode: Int)

object OptionDefaults {
    @JvmField
    val base = 0.5f
}

/** A text style; copy's mask bits follow the full style's parameters (0, 1, 2, 3, 7, 17 and 19 here). */
class StyleSpec(
    val color: Long, val fontSize: Long, val fontWeight: Any?, val fontStyle: Any?,
    val letterSpacing: Long, val lineHeight: Long, val option: StyleOption?,
) {
    companion object {
        @JvmField
        val DEFAULT = StyleSpec(0L, 0L, null, null, 0L, 0L, null)

        /** A copy of base with the given values; a set bit in mask keeps the base's value instead. */
        @JvmStatic
        fun copy(
            base: StyleSpec, color: Long, fontSize: Long, fontWeight: Any?, fontStyle: Any?,
            letterSpacing: Long, lineHeight: Long, option: StyleOption?, mask: Int,
        ): StyleSpec {
            fun keeps(bit: Int) = mask and (1 shl bit) != 0
            return StyleSpec(
                if (keeps(0)) base.color else color, if (keeps(1)) base.fontSize else fontSize,
                if (keeps(2)) base.fontWeight else fontWeight, if (keeps(3)) base.fontStyle else fontStyle,
                if (keeps(7)) base.letterSpacing else letterSpacing, if (keeps(17)) base.lineHeight else lineHeight,
                if (keeps(19)) base.option else option,
            )
        }
    }
}

interface DefaultHandle

class DefaultHandleLoader private constructor() : DefaultHandle {
    companion object {
        @JvmField
        val instance: DefaultHandle = DefaultHandleLoader()
    }
}

abstract class ListenerBase

/** Stand-in for the activity library's back-press callback (an AAR). */
open class OnBackPressedCallback

/** A flow whose run resumes from the continuation it is handed. */
interface FlowSource {
    fun run(continuation: Continuation<*>): Any?
}
