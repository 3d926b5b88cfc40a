package unnamed;

/**
 * A continuation that knows the frame that called it, for walking a suspended call chain.
 */
public interface CallerFrame {
    CallerFrame getCallerFrame();
}
