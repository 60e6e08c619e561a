/*
 * Small coroutine and callback blocks that a FlingScrollController runs while it scrolls, flings
 * and snaps. ScrollSourceBlock stores the state's scope in scrollSource before it runs a block on
 * scrollScope, so each later NestedScrollScope.scrollBy goes to performScroll with that source.
 * FlingBlock and AnimateFlingBlock link the fling behaviour to animateFling and carry the leftover
 * velocity back as a packed offset. During a snap, FrameFollower turns absolute animation values
 * into deltas, TargetWatcher raises a flag when the target moves, and settleAtTarget decides
 * whether another pass runs.
 */
package unnamed

import kotlinx.coroutines.delay
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref

/** The scope that scroll blocks get: each delta goes through performScroll with the current scrollSource. */
class NestedScrollScope(val controller: FlingScrollController) : ScrollScope {
    /**
     * The axis delta is packed into a two-axis offset and run through performScroll, which shares
     * it with the nested parent. The consumed part comes back on the axis: in ScrollTest, 16
     * yields 13.
     */
    override fun scrollBy(delta: Float): Float = controller.toAxisFloat(
        controller.performScroll(controller.scrollSource, controller.toPackedOffset(delta), 1))
}

/** Runs block on the controller's scrollScope with scrollSource set to the state's scope. */
class ScrollSourceBlock(val controller: FlingScrollController, val block: ScrollBlock, completion: Continuation<*>?, kind: Int) :
    suspend (ScrollScope) -> Unit {
    override suspend fun invoke(scope: ScrollScope) {
        // This must be set before block runs, because every scrollBy on scrollScope reads
        // scrollSource and would otherwise use a stale or unset scope.
        controller.scrollSource = scope
        block(controller.scrollScope)
    }
}

/** The fling: hands the start velocity to the fling behaviour and leaves what is left in currentVelocity. */
class FlingBlock(val controller: FlingScrollController, val currentVelocity: Ref.LongRef, val startVelocity: Long, completion: Continuation<*>?) :
    ScrollBlock {
    override suspend fun invoke(scope: NestedScrollScope) {
        // The packed start velocity is reduced to its axis component for the behaviour, and the
        // velocity it leaves is packed back. The caller reads that from the LongRef once the block
        // returns: 100 in gives 25 out in ScrollTest.
        val left = controller.flingBehavior.performFling(scope, controller.toAxisFloat(startVelocity))
        currentVelocity.element = controller.toPackedOffset(left)
    }
}

/** Settles a velocity by animateFling and answers the velocity left. */
class AnimateFlingBlock(val controller: FlingScrollController, completion: Continuation<*>?) : suspend (Velocity) -> Velocity {
    override suspend fun invoke(velocity: Velocity): Velocity = controller.animateFling(velocity.value)
}

class AnimationHandler(val controller: FlingScrollController, val kind: Int)

/** The snap's animator: applyStep applies a step through the scope. */
class SnapAnimator {
    fun applyStep(scope: NestedScrollScope, delta: Float) {
        scope.scrollBy(delta)
    }

    companion object {
        /**
         * The scope now stands at the target: records it in owner, waits waitMillis (none when not
         * positive) and says whether another pass is needed, that is, whether the target moved meanwhile.
         */
        suspend fun settleAtTarget(animator: SnapAnimator, valueState: Ref.ObjectRef<Any?>, target: Ref.FloatRef, scope: FlingScrollController, owner: Ref.ObjectRef<Any?>, waitMillis: Long): Boolean {
            val reached = target.element
            owner.element = AnimationStates.copy(owner.element as AnimationState, reached)
            if (waitMillis > 0) delay(waitMillis)
            // reached was read before the delay, so a target changed while waiting gives true and
            // asks for another pass.
            return target.element != reached
        }
    }
}

/** Follows each animation frame: applies the difference from the last value through the scope, then onFrame. */
class FrameFollower(val lastValue: Ref.FloatRef, val animator: SnapAnimator, val scope: NestedScrollScope, val onFrame: (AnimationState) -> Unit, kind: Int) : (AnimationState) -> Unit {
    override fun invoke(state: AnimationState) {
        // Animation values are absolute, so only the difference from the previous frame is
        // scrolled. lastValue then moves on so no distance is applied twice: values 10 and then
        // 26, starting from a lastValue of 0, scroll 10 and then 16.
        val value = (state.current.value as Number).toFloat()
        animator.applyStep(scope, value - lastValue.element)
        lastValue.element = value
        onFrame(state)
    }
}

/** After a frame: asks for another pass when the target moved away from where this animation heads or the snap turned immediate. */
class TargetWatcher(val animator: SnapAnimator, val valueState: Ref.ObjectRef<Any?>, val target: Ref.FloatRef, val scope: FlingScrollController, val continueFlag: Ref.BooleanRef, kind: Int) :
    (AnimationState) -> Unit {
    /**
     * This is read once at construction, so it is the target the running animation was started
     * toward, and any later change to target.element stands out.
     */
    private val heading = target.element

    override fun invoke(state: AnimationState) {
        // The flag is only ever set here, never cleared. The cast throws if valueState holds
        // anything but a SnapMode.
        if (target.element != heading || (valueState.element as SnapMode).applyImmediately) continueFlag.element = true
    }
}
