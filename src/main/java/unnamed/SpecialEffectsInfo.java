package unnamed;

import androidx.core.os.CancellationSignal;

/**
 * What a special effect (animation or transition) works on: the fragment operation, and the
 * signal that cancels the effect.
 */
public class SpecialEffectsInfo {
    public final FragmentOperation operation;
    public final CancellationSignal signal;

    public SpecialEffectsInfo(FragmentOperation operation, CancellationSignal signal) {
        this.operation = operation;
        this.signal = signal;
    }
}
