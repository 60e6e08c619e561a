package unnamed

import kotlin.math.abs

class SnapAnimationContinuation(
    val target: ga1,
    val owner: ja1,
    val valueState: ja1,
    val threshold: Float,
    val animator: hs0,
    val stepSize: Float,
    val scope: FlingScrollController,
) : suspend (dg1) -> Unit {

    override suspend fun invoke(receiver: dg1) {
        val continueFlag = fa1()
        continueFlag.e = true

        // Each pass clears the flag and runs again only if a helper sets it.
        while (continueFlag.e) {
            continueFlag.e = false
            val delta = target.e - ((owner.e as y9).f.value as Number).toFloat()
            val applyImmediately = (valueState.e as ds0).c
            // A delta below threshold, or an immediate state, is applied in one call.
            if (!applyImmediately && !(abs(delta) < threshold)) {
                // move one threshold-sized step right away, then animate the rest
                val step = Math.signum(delta) * threshold
                animator.c(receiver, step)
                val previous = owner.e as y9
                val stepped = oi.m(previous, (previous.f.value as Number).toFloat() + step)
                owner.e = stepped
                // Remaining distance / stepSize, capped at 100. For example, 300 / 2 = 150, which
                // becomes 100.
                var durationMillis = lq0.Z(abs(target.e - (stepped.f.value as Number).toFloat()) / stepSize)
                if (durationMillis > 100) durationMillis = 100

                val animationState = owner.e as y9
                val targetValue = target.e
                val onFrame = g2(animator, valueState, target, scope, continueFlag, 3)
                val lastValue = ga1()
                lastValue.e = (animationState.f.value as Number).toFloat()
                ia0.d(animationState, targetValue, j91.D(durationMillis, e00.c, 2),
                    kr(lastValue, animator, receiver, onFrame, 4))

                if (!continueFlag.e) {
                    // The wait is 50 minus the duration, so it ranges from 50 down to -50.
                    continueFlag.e = hs0.e(animator, valueState, target, scope, owner, 50L - durationMillis)
                }
            } else {
                animator.c(receiver, delta)
                continueFlag.e = hs0.e(animator, valueState, target, scope, owner, 50L)
            }
        }
    }
}
