/*
 * Robolectric tests for small UI helpers. They cover the drag gate and the playback-clock steps
 * built by SwipeAction, layer invalidation and scaled drawing through FlingAction, and
 * FloatBlender between two stops. They also cover the empty renderer and style defaults, equality
 * of BackCallbackInfo, and a SuspendContinuation that re-enters run with its result.
 */
package unnamed

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.coroutines.Continuation

@RunWith(RobolectricTestRunner::class)
class UiPiecesTest {
    private fun drag(status: String, axis: Axis?) = object : DragTarget {
        override fun status() = status
        override fun orientation() = axis
    }

    @Test
    fun dragGate() {
        val holder = BooleanHolder()
        // The first two calls share one holder. With fresh holders, 20 is accepted for vertical
        // waiting, horizontal dragging and no orientation, but 60 is refused for vertical waiting.
        assertEquals(false, SwipeAction(20f, holder).invoke(drag("waiting", Axis.Horizontal)))
        assertEquals(false, SwipeAction(200f, holder).invoke(drag("dragging", Axis.Vertical)))
        assertEquals(false, SwipeAction(60f, BooleanHolder()).invoke(drag("waiting", Axis.Vertical)))
        assertEquals(true, SwipeAction(20f, BooleanHolder()).invoke(drag("waiting", Axis.Vertical)))
        assertEquals(true, SwipeAction(20f, BooleanHolder()).invoke(drag("dragging", Axis.Horizontal)))
        assertEquals(true, SwipeAction(20f, BooleanHolder()).invoke(drag("waiting", null)))
    }

    @Test
    fun playbackClock() {
        val clock = PlaybackClock(PlaybackClock.Owner(), null)
        assertSame(Unit, SwipeAction(clock, 2f).invoke(1000L))
        // The first frame time becomes startTime and marks the owner running.
        assertEquals(1000L to true, clock.startTime.get() to clock.owner.runningState.value)
        SwipeAction(clock, 2f).invoke(3000L)
        // At 3000, the 2000 ms since start divided by scale 2 give playTime and time of 1000.
        assertEquals(1000L to 1000L, clock.playTime.get() to clock.time)
        SwipeAction(clock, 0f).invoke(3000L)
        // Scale 0 ends with time 2000 and snappedToEnd set.
        assertEquals(2000L to true, clock.time to clock.snappedToEnd)
        // A NaN scale fails in Kotlin's rounding, which carries that message.
        assertEquals("Cannot round NaN value.", runCatching { SwipeAction(clock, Float.NaN).invoke(3000L) }.exceptionOrNull()!!.message)

        val child = PlaybackClock(PlaybackClock.Owner(), clock)
        SwipeAction(child, 1f).invoke(500L)
        SwipeAction(child, 1f).invoke(800L)
        // A clock with a parent keeps playTime at 0 and its time tracks the 300 ms between its two
        // frames.
        assertEquals(0L to 300L, child.playTime.get() to child.time)
        val paused = PlaybackClock(PlaybackClock.Owner(), null).apply { isPaused = true }
        SwipeAction(paused, 1f).invoke(500L)
        // A paused clock ignores the frame: startTime keeps its unset Long.MIN_VALUE and the owner
        // does not run.
        assertEquals(Long.MIN_VALUE to false, paused.startTime.get() to paused.owner.runningState.value)
    }

    @Test
    fun layerInvalidateAndScaledDraw() {
        var notified = 0
        var scaledBy = 0f
        var drawnAt = 0
        val layer = LayerState({ notified++ }, { drawnAt = it.drawContext().canvas.saveCount })
        // Kind 0 marks the layer invalidated and calls the listener exactly once.
        FlingAction(layer, 0).invoke(Unit)
        assertEquals(true to 1, layer.invalidated to notified)

        val canvas = object : Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)) {
            override fun scale(sx: Float, sy: Float) = super.scale(sx, sy).also { scaledBy = sx * sy }
        }
        val context = DrawingContext(canvas, 42L)
        val area = object : DrawArea {
            override fun drawContext() = context
        }
        layer.scaleX = 2f
        layer.scaleY = 3f
        FlingAction(layer, 1).invoke(area)
        // Kind 1 scales the canvas by 2 and 3 (product 6) and draws inside one save, at save count
        // 2.
        assertEquals(6f to 2, scaledBy to drawnAt)
        layer.drawBlock = DrawBlock { context.size = 7L; error("draw failed") }
        assertTrue(runCatching { FlingAction(layer, 1).invoke(area) }.isFailure)
        // When the draw block throws, the canvas is restored to save count 1 and the size goes
        // back from 7 to 42.
        assertEquals(1 to 42L, context.canvas.saveCount to context.size)
    }

    @Test
    fun blendBothKinds() {
        val stops = arrayOf(Stop(10f, 100f), Stop(0f, 0f))
        // 2.5 of a track of 10 gives 25 with kind 0 and 75 with kind 1. 12, past the track's end,
        // gives 100.
        assertEquals(25f, FloatBlender(stops, 0).apply(Track(10f), 2.5f))
        assertEquals(75f, FloatBlender(stops, 1).apply(Track(10f), 2.5f))
        assertEquals(100f, FloatBlender(stops, 0).apply(Track(10f), 12f))
    }

    @Test
    fun emptyRenderDefaultStyleAndHandle() {
        val output = RenderOutput()
        // The empty renderer marks the output completed and accepts null for every other argument.
        EmptyRenderer.INSTANCE.render(null, null, output, null, null)
        assertTrue(output.completed)
        assertEquals(OptionDefaults.base, DefaultStyles.defaultStyle.option!!.alignment)
        assertEquals(StyleSpec.DEFAULT.color, DefaultStyles.defaultStyle.color)
        assertSame(DefaultHandleLoader.instance, ThemeDefaults.defaultValue)
    }

    @Test
    fun backCallbackInfoEquality() {
        val callback = OnBackPressedCallback()
        val info = BackCallbackInfo(callback, null)
        assertEquals(BackCallbackInfo(callback, null), info)
        // With a null owner, the hash is the callback's hash times 31 plus 0.
        assertEquals(callback.hashCode() * 31, info.hashCode())
        assertNotEquals(BackCallbackInfo(OnBackPressedCallback(), null), info)
        assertEquals("OnBackPressedCallbackInfo(callback=$callback, owner=null)", info.toString())
    }

    @Test
    fun suspendContinuationReentersRun() {
        val flow = object : FlowSource {
            override fun run(continuation: Continuation<*>): Any? {
                val c = continuation as SuspendContinuation
                // Answers the stored result and whether the sign bit of label is set.
                return c.result to (c.label and Int.MIN_VALUE != 0)
            }
        }
        // invokeSuspend stores the result and sets the label's sign bit before calling run, while
        // a new continuation starts with a label that is not negative.
        assertEquals("value" to true, SuspendContinuation(flow, null).invokeSuspend("value"))
        assertFalse(SuspendContinuation(flow, null).label < 0)
    }
}
