package androidx.fragment.app;

import androidx.core.os.CancellationSignal;

/**
 * What a special effect (animation or transition) works on: the fragment operation a, and the
 * signal b that cancels the effect.
 */
public class e {
    public final x a;
    public final CancellationSignal b;

    public e(x operation, CancellationSignal signal) {
        this.a = operation;
        this.b = signal;
    }
}
