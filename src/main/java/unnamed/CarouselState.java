package unnamed;

import com.google.android.material.carousel.CarouselLayoutManager;

public final class CarouselState {
    public final boolean enabled;
    public byte kind;
    public CarouselLayoutManager layoutManager;
    
    public CarouselState(final int enabled) {
        this.enabled = (enabled != 0);
    }
    
    public CarouselState(CarouselLayoutManager layoutManager, byte kind) {
        // Kind 1 leaves enabled false; every other kind sets it true.
        this(kind == 1 ? 0 : 1);
        this.kind = kind;
        this.layoutManager = layoutManager;
    }
    
    public final int getCurrentOffset() {
        byte kind = this.kind;
        CarouselLayoutManager layoutManager = this.layoutManager;
        switch (kind) {
            // Any kind but 0 reads layoutManager.n, and only when F0() holds; otherwise the offset
            // is 0.
            default: {
                int offset = 0;
                if (layoutManager.F0()) {
                    offset = layoutManager.n;
                }
                return offset;
            }
            case 0: {
                return 0;
            }
        }
    }
}
