package unnamed;

/**
 * A suspending lambda taking arity arguments.
 */
public abstract class SuspendTask extends SuspendBase {
    public final int arity;

    public SuspendTask(int arity, AnyObject completion) {
        super(completion);
        this.arity = arity;
    }
}
