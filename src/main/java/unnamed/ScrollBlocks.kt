package unnamed

import kotlinx.coroutines.delay
import kotlin.coroutines.Continuation

/** The scope that scroll blocks get: each delta goes through performScroll with the current scrollSource. */
class dg1(val controller: FlingScrollController) : kf1 {
    override fun a(delta: Float): Float = controller.toAxisFloat(
        controller.performScroll(controller.scrollSource, controller.toPackedOffset(delta), 1))
}

/** Runs block on the controller's scrollScope with scrollSource set to the state's scope. */
class f(val controller: FlingScrollController, val block: s70, completion: Continuation<*>?, kind: Int) :
    suspend (kf1) -> Unit {
    override suspend fun invoke(scope: kf1) {
        controller.scrollSource = scope
        block(controller.scrollScope)
    }
}

/** The fling: hands the start velocity to the fling behaviour and leaves what is left in currentVelocity. */
class cg1(val controller: FlingScrollController, val currentVelocity: ia1, val startVelocity: Long, completion: Continuation<*>?) :
    s70 {
    override suspend fun invoke(scope: dg1) {
        val left = controller.scrollJob.a(scope, controller.toAxisFloat(startVelocity))
        currentVelocity.e = controller.toPackedOffset(left)
    }
}

/** Settles a velocity by animateFling and answers the velocity left. */
class eg1(val controller: FlingScrollController, completion: Continuation<*>?) : suspend (ry1) -> ry1 {
    override suspend fun invoke(velocity: ry1): ry1 = controller.animateFling(velocity.value)
}

class w81(val controller: FlingScrollController, val kind: Int)

/** The snap's animator: c applies a step through the scope. */
class hs0 {
    fun c(scope: dg1, delta: Float) {
        scope.a(delta)
    }

    companion object {
        /**
         * The scope now stands at the target: records it in owner, waits waitMillis (none when not
         * positive) and says whether another pass is needed, that is, whether the target moved meanwhile.
         */
        suspend fun e(animator: hs0, valueState: ja1, target: ga1, scope: FlingScrollController, owner: ja1, waitMillis: Long): Boolean {
            val reached = target.e
            owner.e = oi.m(owner.e as y9, reached)
            if (waitMillis > 0) delay(waitMillis)
            return target.e != reached
        }
    }
}

/** Follows each animation frame: applies the difference from the last value through the scope, then onFrame. */
class kr(val lastValue: ga1, val animator: hs0, val scope: dg1, val onFrame: (y9) -> Unit, kind: Int) : (y9) -> Unit {
    override fun invoke(state: y9) {
        val value = (state.f.value as Number).toFloat()
        animator.c(scope, value - lastValue.e)
        lastValue.e = value
        onFrame(state)
    }
}

/** After a frame: asks for another pass when the target moved away from where this animation heads or the snap turned immediate. */
class g2(val animator: hs0, val valueState: ja1, val target: ga1, val scope: FlingScrollController, val continueFlag: fa1, kind: Int) :
    (y9) -> Unit {
    private val heading = target.e

    override fun invoke(state: y9) {
        if (target.e != heading || (valueState.e as ds0).c) continueFlag.e = true
    }
}
