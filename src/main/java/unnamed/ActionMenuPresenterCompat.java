package unnamed;

/**
 * Presents the action items and overflow menu of a toolbar that ToolbarWrapper drives.
 */
public final class ActionMenuPresenterCompat {
}
