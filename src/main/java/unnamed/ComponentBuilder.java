package unnamed;

import java.util.HashSet;

/**
 * Starts a Component: what it provides, beginning with the capability it is built for.
 */
public final class ComponentBuilder {
    public final HashSet provides = new HashSet();

    public ComponentBuilder(Capability capability) {
        provides.add(capability);
    }
}
