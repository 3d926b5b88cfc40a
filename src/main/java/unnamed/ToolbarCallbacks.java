package unnamed;

/**
 * Marks the wrapper that mirrors an action bar's state into a Toolbar.
 */
public interface ToolbarCallbacks {
}
