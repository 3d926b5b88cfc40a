package unnamed;

import java.util.HashSet;
import java.util.Set;

/** A Component in the dependency graph of AppHelpers.checkDependencyCycles, with its edges. */
public final class DependencyNode {
    public final Component component;
    public final Set<DependencyNode> dependencies = new HashSet<>();
    public final Set<DependencyNode> dependents = new HashSet<>();

    public DependencyNode(Component component) {
        this.component = component;
    }
}
