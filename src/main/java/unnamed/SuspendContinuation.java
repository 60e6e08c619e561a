package unnamed;

public final class SuspendContinuation extends ContinuationBase {
    public Collector collector;
    public FlowSource flow;
    public Object result;
    public int label;
    public final FlowSource this$0;

    public SuspendContinuation(FlowSource source, ContinuationBase completion) {
        super(completion);
        this.this$0 = source;
    }

    @Override // unnamed.ContinuationBase
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the sign bit of label before re-entering run, which receives this continuation and
        // reads result.
        this.label |= Integer.MIN_VALUE;
        return this.this$0.run(this);
    }
}
