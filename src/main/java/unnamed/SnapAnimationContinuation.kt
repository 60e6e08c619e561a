/*
 * Drives a snap scroll toward target.element in passes, each reading the current value from the
 * AnimationState held in owner. A far target, when the mode does not apply immediately, gets one
 * threshold-sized step and then a linear tween over the rest; otherwise the whole delta is applied
 * at once.
 */
package unnamed

import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.roundToInt

class SnapAnimationContinuation(
    val target: Ref.FloatRef,
    val owner: Ref.ObjectRef<Any?>,
    val valueState: Ref.ObjectRef<Any?>,
    val threshold: Float,
    val animator: SnapAnimator,
    val stepSize: Float,
    val scope: FlingScrollController,
) : suspend (NestedScrollScope) -> Unit {

    override suspend fun invoke(receiver: NestedScrollScope) {
        val continueFlag = Ref.BooleanRef()
        continueFlag.element = true

        // Only TargetWatcher during the tween or settleAtTarget afterwards sets the flag again to
        // start another pass.
        while (continueFlag.element) {
            continueFlag.element = false
            val delta = target.element - ((owner.element as AnimationState).current.value as Number).toFloat()
            val applyImmediately = (valueState.element as SnapMode).applyImmediately
            if (!applyImmediately && !(abs(delta) < threshold)) {
                // move one threshold-sized step right away, then animate the rest
                val step = Math.signum(delta) * threshold
                animator.applyStep(receiver, step)
                val previous = owner.element as AnimationState
                val stepped = AnimationStates.copy(previous, (previous.current.value as Number).toFloat() + step)
                owner.element = stepped
                // Remaining distance divided by stepSize, capped at 100; for example, 300 over 2
                // gives 150, which becomes 100.
                var durationMillis = (abs(target.element - (stepped.current.value as Number).toFloat()) / stepSize).roundToInt()
                if (durationMillis > 100) durationMillis = 100

                val animationState = owner.element as AnimationState
                val targetValue = target.element
                val onFrame = TargetWatcher(animator, valueState, target, scope, continueFlag, 3)
                val lastValue = Ref.FloatRef()
                lastValue.element = (animationState.current.value as Number).toFloat()
                Animations.animateTo(animationState, targetValue, TweenSpec.create(durationMillis, Easing.Linear, 2),
                    FrameFollower(lastValue, animator, receiver, onFrame, 4))

                if (!continueFlag.element) {
                    // The last argument is 50 minus the duration; for example, a duration of 30
                    // gives 20.
                    continueFlag.element = SnapAnimator.settleAtTarget(animator, valueState, target, scope, owner, 50L - durationMillis)
                }
            } else {
                animator.applyStep(receiver, delta)
                continueFlag.element = SnapAnimator.settleAtTarget(animator, valueState, target, scope, owner, 50L)
            }
        }
    }
}
