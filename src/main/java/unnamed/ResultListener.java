package unnamed;

/**
 * Told the outcome of a task DispatchRunnable ran.
 */
public interface ResultListener {
}
