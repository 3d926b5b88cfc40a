package unnamed;

import android.view.View;

import java.util.ArrayList;

/**
 * What a transition captured of view, and the transitions that target it.
 */
public final class CapturedValues {
    public final View view;
    public final ArrayList targetedTransitions = new ArrayList();

    public CapturedValues(View view) {
        this.view = view;
    }
}
