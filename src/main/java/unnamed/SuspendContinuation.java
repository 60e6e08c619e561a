/*
 * A coroutine continuation for FlowSource.run that keeps the collector, flow, result and label
 * across suspensions.
 */
package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.flow.FlowCollector;

public final class SuspendContinuation extends ContinuationImpl {
    public FlowCollector collector;
    public FlowSource flow;
    public Object result;
    public int label;
    public final FlowSource source;

    public SuspendContinuation(FlowSource source, Continuation completion) {
        super(completion);
        this.source = source;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the sign bit of label before re-entering run with this continuation, the flag
        // Kotlin suspend state machines use to tell a resume from a fresh call.
        this.label |= Integer.MIN_VALUE;
        return this.source.run(this);
    }
}
