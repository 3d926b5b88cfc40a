package unnamed;

import com.google.android.gms.tasks.Task;

/**
 * Hands out what a store recorded, once it can be read.
 */
public interface StoreReader {
    Task loadWhenUnlocked();
}
