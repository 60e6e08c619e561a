/*
 * Unit tests for FlingScrollController built on fakes that record every scrolled delta and every
 * fling velocity. They check how performScroll splits a packed delta between the state and the
 * nested parent, and what animateFling leaves. They also check when settleFling goes through the
 * overscroll effect or starts a new animation, the axis packing helpers, and how a snap is
 * stepped. The lateinit controller lets the fling behaviour check the flinging flag of whichever
 * controller the latest test built.
 */
package unnamed

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import kotlin.jvm.internal.Ref

class ScrollTest {
    /**
     * x goes into the high 32 raw float bits and y into the low 32. y is masked so its sign
     * extension does not overwrite x.
     */
    private fun p(x: Float, y: Float) = (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xFFFFFFFFL)

    /** Consumes up to 6 of each delta and records what it was asked. */
    private val seen = mutableListOf<Float>()
    private val state = object : ScrollScope {
        override fun scrollBy(delta: Float): Float = delta.coerceIn(-6f, 6f).also { seen += delta }
    }
    private var canScroll = false
    private val config = object : ScrollableState {
        override fun canScrollBackward() = canScroll
        override fun canScrollForward() = false
        // The block runs directly on the fake state, so everything scrolled inside scroll lands in
        // seen.
        override suspend fun scroll(priority: MutatePriority, block: suspend (ScrollScope) -> Unit) = block(state)
    }
    private val flings = mutableListOf<Float>()
    private lateinit var controller: FlingScrollController
    private val fling = object : FlingBehavior {
        override suspend fun performFling(scope: ScrollScope, velocity: Float): Float {
            flings += velocity
            // This checks that the controller reports flinging for the whole time the behaviour
            // runs.
            check(controller.flinging)
            scope.scrollBy(velocity / 10)
            return velocity / 4
        }
    }

    /** A nested parent that takes a quarter of the delta before and half of what is left after. */
    private val parent = object : NestedScrollConnection {
        override fun parentConnection() = this
        override fun onPreScroll(source: Int, available: Long) = Offsets.times(0.25f, available)
        override fun onPostScroll(source: Int, consumed: Long, available: Long) = Offsets.times(0.5f, available)
    }

    private fun controller(orientation: Axis, reverse: Boolean = false, overscroll: OverscrollEffect? = null, nested: NestedScrollConnection? = parent) =
        FlingScrollController(config, overscroll, fling, orientation, reverse, NestedScrollNodeHolder(nested), HostNode(), object : VelocityTracker {})
            .also { controller = it }

    @Test
    fun performScrollSharesTheDeltaWithTheParent() {
        // On x, 16 gives 4 to the parent first, then the state takes 6 of the 12 left, and the
        // parent takes half of the remaining 6, so 4 + 6 + 3 = 13. On y, 4 gives 1 before and 1.5
        // of the 3 left after, so 2.5 is consumed.
        assertEquals(p(13f, 2.5f), controller(Axis.Horizontal).performScroll(state, p(16f, 4f), 1))
        // With reverse, the state sees -12, but the consumed total reported is unchanged.
        assertEquals(p(13f, 2.5f), controller(Axis.Horizontal, reverse = true).performScroll(state, p(16f, 4f), 1))
        assertEquals(p(2.5f, 13f), controller(Axis.Vertical).performScroll(state, p(4f, 16f), 1))
        // The state only ever sees the scroll axis after the parent's pre-scroll share: 12, -12
        // when reversed, and 12 on y.
        assertEquals(listOf(12f, -12f, 12f), seen)
    }

    @Test
    fun animateFlingLeavesTheVelocityLeft() = runBlocking {
        // Without a parent, the behaviour scrolls 10 of 100 and leaves 25, which comes back packed
        // on x.
        val left = controller(Axis.Horizontal, nested = null).animateFling(p(100f, 0f))
        assertEquals(Velocity(p(25f, 0f)), left)
        assertFalse(controller.flinging)
        assertEquals(listOf(10f), seen)
    }

    @Test
    fun settleFlingThroughTheOverscrollEffectOrDirectly() = runBlocking {
        val given = mutableListOf<Long>()
        val overscroll = object : OverscrollEffect {
            override fun isInProgress() = false
            override suspend fun applyToFling(velocity: Long, fling: suspend (Velocity) -> Velocity) {
                given += velocity
                fling(Velocity(velocity))
            }
        }
        // With canScrollBackward false, the fling still runs but the overscroll effect is
        // bypassed.
        controller(Axis.Vertical, overscroll = overscroll).settleFling(p(50f, 80f), false)
        assertEquals(emptyList<Long>(), given)
        canScroll = true
        controller.settleFling(p(50f, 80f), false)
        // The effect receives only the vertical component, packed with x set to zero.
        assertEquals(listOf(p(0f, 80f)), given)
        assertEquals(listOf(80f, 80f), flings)
        // A new animation takes over from a snapping behaviour only.
        controller.settleFling(p(50f, 80f), true)
        // Delegation keeps the same performFling but makes the behaviour a SnapFlingBehavior.
        controller.flingBehavior = object : SnapFlingBehavior, FlingBehavior by fling {}
        controller.settleFling(p(50f, 80f), true)
        // The call with the plain behaviour added no fling; only the snapping one added the third
        // 80.
        assertEquals(listOf(80f, 80f, 80f), flings)
    }

    @Test
    fun packingAndDominantAxis() {
        val horizontal = controller(Axis.Horizontal)
        assertEquals(0x3F800000_00000000L, horizontal.toPackedOffset(1f))
        // Negative zero packs to 0L rather than to a lone sign bit.
        assertEquals(0L, horizontal.toPackedOffset(-0f))
        assertEquals(-2f, horizontal.toAxisFloat(p(-2f, 7f)))
        // On the horizontal axis, 4 beats 3 on y, so the axis value is kept.
        assertEquals(4f, horizontal.dominantAxis(p(4f, 3f)))
        val vertical = controller(Axis.Vertical)
        assertEquals(7f, vertical.toAxisFloat(p(-2f, 7f)))
        assertEquals(4f, vertical.dominantAxis(p(3f, 4f)))
        // A tie keeps the axis value, while a larger cross component makes the answer 0.
        assertEquals(3f, vertical.dominantAxis(p(3f, 3f)))
        assertEquals(0f, vertical.dominantAxis(p(4f, 3f)))
    }

    private fun snap(to: Float) = runBlocking {
        val target = Ref.FloatRef().apply { element = to }
        val owner = Ref.ObjectRef<Any?>().apply { element = AnimationState(0f) }
        val mode = Ref.ObjectRef<Any?>().apply { element = SnapMode(false) }
        val ctrl = controller(Axis.Horizontal, nested = null)
        // scrollSource is set by hand because the continuation is invoked straight on scrollScope,
        // not through ScrollSourceBlock.
        ctrl.scrollSource = state
        SnapAnimationContinuation(target, owner, mode, 10f, SnapAnimator(), 1f, ctrl).invoke(ctrl.scrollScope)
    }

    @Test
    fun snapAppliesANearTargetAtOnceAndAnimatesAFarOne() {
        snap(5f)
        // 5 lies within the threshold of 10, so it arrives as one step.
        assertEquals(listOf(5f), seen)
        seen.clear()
        // A step of the threshold, then 290 left at 1 per ms, capped at 100 ms: 7 frames of 16 ms.
        snap(300f)
        assertEquals(10f, seen.first())
        // The threshold step plus 7 frames makes 8 deltas that together still add up to exactly
        // the 300 asked for.
        assertEquals(8, seen.size)
        assertEquals(300f, seen.sum(), 0.01f)
    }
}
