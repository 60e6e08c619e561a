package unnamed

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class ScrollTest {
    private fun p(x: Float, y: Float) = (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xFFFFFFFFL)

    /** Consumes up to 6 of each delta and records what it was asked. */
    private val seen = mutableListOf<Float>()
    private val state = object : kf1 {
        override fun a(delta: Float): Float = delta.coerceIn(-6f, 6f).also { seen += delta }
    }
    private var canScroll = false
    private val config = object : yf1 {
        override fun a() = canScroll
        override fun c() = false
        override suspend fun d(priority: au0, block: suspend (kf1) -> Unit) = block(state)
    }
    private val flings = mutableListOf<Float>()
    private lateinit var controller: FlingScrollController
    private val fling = object : au {
        override suspend fun a(scope: kf1, velocity: Float): Float {
            flings += velocity
            check(controller.flinging)
            scope.a(velocity / 10)
            return velocity / 4
        }
    }

    /** A nested parent that takes a quarter of the delta before and half of what is left after. */
    private val parent = object : sv0 {
        override fun O0() = this
        override fun r0(source: Int, available: Long) = px0.f(0.25f, available)
        override fun O(source: Int, consumed: Long, available: Long) = px0.f(0.5f, available)
    }

    private fun controller(orientation: e01, reverse: Boolean = false, overscroll: w5? = null, nested: sv0? = parent) =
        FlingScrollController(config, overscroll, fling, orientation, reverse, ae(nested), xf1(), object : vf1 {})
            .also { controller = it }

    @Test
    fun performScrollSharesTheDeltaWithTheParent() {
        assertEquals(p(13f, 2.5f), controller(e01.Horizontal).performScroll(state, p(16f, 4f), 1))
        assertEquals(p(13f, 2.5f), controller(e01.Horizontal, reverse = true).performScroll(state, p(16f, 4f), 1))
        assertEquals(p(2.5f, 13f), controller(e01.Vertical).performScroll(state, p(4f, 16f), 1))
        assertEquals(listOf(12f, -12f, 12f), seen)
    }

    @Test
    fun animateFlingLeavesTheVelocityLeft() = runBlocking {
        val left = controller(e01.Horizontal, nested = null).animateFling(p(100f, 0f))
        assertEquals(ry1(p(25f, 0f)), left)
        assertFalse(controller.flinging)
        assertEquals(listOf(10f), seen)
    }

    @Test
    fun settleFlingThroughTheOverscrollEffectOrDirectly() = runBlocking {
        val given = mutableListOf<Long>()
        val overscroll = object : w5 {
            override fun e() = false
            override suspend fun b(velocity: Long, fling: suspend (ry1) -> ry1) {
                given += velocity
                fling(ry1(velocity))
            }
        }
        controller(e01.Vertical, overscroll = overscroll).settleFling(p(50f, 80f), false)
        assertEquals(emptyList<Long>(), given)
        canScroll = true
        controller.settleFling(p(50f, 80f), false)
        assertEquals(listOf(p(0f, 80f)), given)
        assertEquals(listOf(80f, 80f), flings)
        // A new animation takes over from a snapping behaviour only.
        controller.settleFling(p(50f, 80f), true)
        controller.scrollJob = object : SnapFlingBehavior, au by fling {}
        controller.settleFling(p(50f, 80f), true)
        assertEquals(listOf(80f, 80f, 80f), flings)
    }

    @Test
    fun packingAndDominantAxis() {
        val horizontal = controller(e01.Horizontal)
        assertEquals(0x3F800000_00000000L, horizontal.toPackedOffset(1f))
        assertEquals(0L, horizontal.toPackedOffset(-0f))
        assertEquals(-2f, horizontal.toAxisFloat(p(-2f, 7f)))
        assertEquals(4f, horizontal.dominantAxis(p(4f, 3f)))
        val vertical = controller(e01.Vertical)
        assertEquals(7f, vertical.toAxisFloat(p(-2f, 7f)))
        assertEquals(4f, vertical.dominantAxis(p(3f, 4f)))
        assertEquals(3f, vertical.dominantAxis(p(3f, 3f)))
        assertEquals(0f, vertical.dominantAxis(p(4f, 3f)))
    }

    private fun snap(to: Float) = runBlocking {
        val target = ga1().apply { e = to }
        val owner = ja1().apply { e = y9(0f) }
        val mode = ja1().apply { e = ds0(false) }
        val ctrl = controller(e01.Horizontal, nested = null)
        ctrl.scrollSource = state
        SnapAnimationContinuation(target, owner, mode, 10f, hs0(), 1f, ctrl).invoke(ctrl.scrollScope)
    }

    @Test
    fun snapAppliesANearTargetAtOnceAndAnimatesAFarOne() {
        snap(5f)
        assertEquals(listOf(5f), seen)
        seen.clear()
        // A step of the threshold, then 290 left at 1 per ms, capped at 100 ms: 7 frames of 16 ms.
        snap(300f)
        assertEquals(10f, seen.first())
        assertEquals(8, seen.size)
        assertEquals(300f, seen.sum(), 0.01f)
    }
}
