package androidx.fragment.app;

/**
 * A pending change of a fragment's view: a is the state the view moves to (2 = becoming visible),
 * c the fragment.
 */
public class x {
    public int a;
    public Fragment c;
}
