package unnamed;

/**
 * One step of a suspended computation: resuming it runs invokeSuspend and hands the value on to
 * the completion.
 */
public abstract class SuspendBase implements AnyObject {
    public final AnyObject completion;

    public SuspendBase(AnyObject completion) {
        this.completion = completion;
    }

    public abstract Object invokeSuspend(Object result);

    @Override
    public DispatchContext getContext() {
        return completion.getContext();
    }

    @Override
    public void resumeWith(Object result) {
        completion.resumeWith(invokeSuspend(result));
    }
}
