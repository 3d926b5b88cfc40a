/*
 * Eases out along a fifth-power curve that reaches 1 at input 1.
 */
package unnamed;

import android.view.animation.Interpolator;

public final class EaseOutQuintInterpolator implements Interpolator {
    public final byte mode;

    public EaseOutQuintInterpolator(byte mode) {
        this.mode = mode;
    }

    @Override
    public final float getInterpolation(float input) {
        float val;
        switch (mode) {
            default:
                // Example: input 0.5 gives -0.5 to the fifth, which is -0.03125, plus 1, for
                // 0.96875.
                val = input - 1.0f;
                return val * val * val * val * val + 1.0f;
        }
    }
}
