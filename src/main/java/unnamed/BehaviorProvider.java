package unnamed;

import androidx.coordinatorlayout.widget.CoordinatorLayout.Behavior;

/**
 * Provides the {@link Behavior} attached to this object.
 */
public interface BehaviorProvider {

    /**
     * Single abstract method, so a lambda or method reference can implement it.
     */
    Behavior getBehavior();
}
