package unnamed;

import androidx.fragment.app.Fragment;

/**
 * A pending change of a fragment's view: finalState is the state the view moves to (2 = becoming
 * visible).
 */
public class FragmentOperation {
    public int finalState;
    public Fragment fragment;
}
