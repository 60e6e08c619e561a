/*
 * A one-argument function with two behaviors, chosen by which constructor built it. Kind 0 decides
 * from a drag target's status and axis, together with the threshold value f, whether a gesture may
 * proceed, and latches a block in a shared BooleanHolder. Kind 1 feeds frame times to a
 * PlaybackClock, starting its clock on the first unpaused frame and scaling elapsed time by f
 * before advancing it.
 */
package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class SwipeAction implements Function1<Object, Object> {
    public final byte kind;
    public final float threshold;
    public final Object target;

    public SwipeAction(float threshold, BooleanHolder holder) {
        this.kind = (byte) 0;
        this.threshold = threshold;
        this.target = holder;
    }

    public SwipeAction(PlaybackClock clock, float threshold) {
        this.kind = (byte) 1;
        this.target = clock;
        this.threshold = threshold;
    }

    @Override
    public final Object invoke(Object obj) {
        float f = this.threshold;
        switch (kind) {
            case 0:
                BooleanHolder holder = (BooleanHolder) target;
                DragTarget dragTarget = (DragTarget) obj;
                boolean isWaiting = Intrinsics.areEqual(dragTarget.status(), "waiting");
                boolean blocked = false;
                boolean withinRange;
                if (dragTarget.orientation() != null) {
                    Axis axis = dragTarget.orientation();
                    // The accepted range depends on the axis.
                    withinRange = axis == Axis.Horizontal ? f <= 30.0f : f > 30.0f && f <= 90.0f;
                } else {
                    // With no orientation the range check fails, so only an already set holder can
                    // block.
                    withinRange = false;
                }
                // Once holder.value is true it stays true on every later call, so the result stays
                // false. Otherwise the call blocks only when the status is waiting and f is in
                // range. Example: horizontal axis, f of 20 and a waiting status give blocked true
                // and a result of false.
                if (holder.value || (isWaiting && withinRange)) {
                    blocked = true;
                }
                holder.value = blocked;
                return Boolean.valueOf(!blocked);
            default:
                PlaybackClock clock = (PlaybackClock) target;
                long longValue = ((Long) obj).longValue();
                // A paused clock skips the whole frame, so the start time stays unset and nothing
                // advances.
                if (!clock.isPaused()) {
                    LongCell startTime = clock.startTime;
                    // Long.MIN_VALUE marks an unset start: the first unpaused frame time becomes
                    // the start, and only then is the owner's running state set true.
                    if (startTime.get() == Long.MIN_VALUE) {
                        startTime.set(longValue);
                        clock.owner.runningState.setValue(Boolean.TRUE);
                    }
                    long elapsed = longValue - startTime.get();
                    // f divides the elapsed time: an elapsed time of 1000 with f of 2.0 gives 500.
                    // A zero f skips the division and is reported to advance as true. A NaN f
                    // throws IllegalArgumentException.
                    if (f != 0.0f) {
                        double d = (double) elapsed / f;
                        if (Double.isNaN(d)) {
                            Errors.illegalArgument("Cannot round NaN value.");
                            return null;
                        }
                        elapsed = Math.round(d);
                    }
                    // playTime is written only for a clock without a parent; advance runs either
                    // way.
                    if (clock.parent == null) {
                        clock.playTime.set(elapsed);
                    }
                    clock.advance(elapsed, f == 0.0f);
                }
                return Unit.INSTANCE;
        }
    }
}
