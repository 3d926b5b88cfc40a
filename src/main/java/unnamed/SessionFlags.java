package unnamed;

/**
 * Session flags shared by the push service and the screens.
 */
public final class SessionFlags {
    /**
     * Set by whoever starts the forced sign-out (a session_killed push or a 409 answer to a send),
     * so it starts once; SessionSignOutTask clears it when it is done.
     */
    public static volatile boolean signOutStarted;
}
