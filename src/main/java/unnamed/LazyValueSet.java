package unnamed;

import com.google.firebase.inject.Provider;

import java.util.HashSet;
import java.util.Set;

/**
 * A set filled from providers: until its values exist, added providers wait in pendingProviders
 * (TaskRunnable kind 3 adds them under the set's lock).
 */
public final class LazyValueSet {
    public final Set<Provider> pendingProviders = new HashSet<>();
    public Set<Object> values;
}
