/*
 * Picks a fragment's transition and shared-element transition, and whether overlap is allowed,
 * from the operation's target state and direction. wrapTransition chooses the framework or
 * AndroidX support for a given transition object.
 */
package unnamed;

import android.transition.Transition;

import androidx.core.os.CancellationSignal;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransitionImpl;

public final class FragmentTransitionInfo extends SpecialEffectsInfo {
    public final Object transition;
    public final boolean allowOverlap;
    public final Object sharedTransition;

    /**
     * State 2 takes the reenter transition when reversed and the enter transition otherwise, with
     * the fragment's own overlap setting. Any other state takes the return or exit transition with
     * overlap forced to true. A shared-element transition is picked only when withSharedElements
     * is set.
     */
    public FragmentTransitionInfo(FragmentOperation operation, CancellationSignal signal, boolean reversed, boolean withSharedElements) {
        super(operation, signal);
        Fragment fragment = operation.fragment;
        if (operation.finalState == 2) {
            this.transition = reversed ? fragment.getReenterTransition() : fragment.getEnterTransition();
            allowOverlap = reversed ? fragment.getAllowReturnTransitionOverlap() : fragment.getAllowEnterTransitionOverlap();
        } else {
            this.transition = reversed ? fragment.getReturnTransition() : fragment.getExitTransition();
            allowOverlap = true;
        }
        if (withSharedElements) {
            if (reversed) sharedTransition = fragment.getSharedElementReturnTransition();
            else sharedTransition = fragment.getSharedElementEnterTransition();
        } else {
            sharedTransition = null;
        }
    }

    /**
     * null gives null, and framework transitions get FRAMEWORK. Anything else needs the AndroidX
     * support to exist and accept it, otherwise it throws.
     */
    public final FragmentTransitionImpl wrapTransition(Object obj) {
        if (obj == null) return null;
        if (obj instanceof Transition) return TransitionSupport.FRAMEWORK;
        FragmentTransitionImpl handle = TransitionSupport.ANDROIDX;
        if (handle == null || !handle.canHandle(obj)) {
            throw new IllegalArgumentException("Transition " + obj + " for fragment " + this.operation.fragment + " is not a valid framework Transition or AndroidX Transition");
        }
        return handle;
    }
}
