/*
 * Describes a component: the capabilities it provides, the ones it depends on, a publishes set, a
 * factory, and eager and singleton flags. The constructor freezes the three sets. The static
 * helpers either start a ComponentBuilder for a capability or wrap an existing instance as a ready
 * component.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class Component {
	public final Set provides;
	public final String name;
	public final Set dependencies;
	public final Set publishes;
	public final Transformer factory;
	public final boolean singleton;
	public final boolean eager;

	/**
	 * eager and singleton arrive as ints and become true for any non-zero value.
	 */
	public Component(final String name, final Set provides, final Set dependencies, final int eager, final int singleton, final Transformer factory, final Set publishes) {
		this.name = name;
		// The sets are wrapped, not copied, so later changes to the caller's sets show through.
		this.provides = Collections.unmodifiableSet((Set<?>)provides);
		this.dependencies = Collections.unmodifiableSet((Set<?>)dependencies);
		this.eager = (eager != 0);
		this.singleton = (singleton != 0);
		this.factory = factory;
		this.publishes = Collections.unmodifiableSet((Set<?>)publishes);
	}

	public static ComponentBuilder builder(final Capability capability) {
		return new ComponentBuilder(capability);
	}

	public static Component of(final Object instance, final Class clazz, final Class... interfaces) {
		final HashSet set = new HashSet();
		final HashSet set2 = new HashSet();
		final HashSet set3 = new HashSet();
		set.add(Capability.of(clazz));
		// Provides the class itself plus each listed interface; duplicates collapse in the hash
		// set.
		for (final Class iface : interfaces) {
			ArchivedChatRestorer.requireNonNull(iface, "Null interface");
			set.add(Capability.of(iface));
		}
		final ConstantFactory factory = new ConstantFactory(instance, (byte) 1);
		// Dependencies and publishes are empty and both flags are 0, so the result is neither
		// eager nor a singleton.
		return new Component(null, new HashSet(set), new HashSet(set2), 0, 0, factory, set3);
	}

	@Override
	public final String toString() {
		return "Component<" + Arrays.toString(this.provides.toArray()) + ">{" + (this.eager ? 1 : 0) + ", type=" + (this.singleton ? 1 : 0) + ", deps=" + Arrays.toString(this.dependencies.toArray()) + "}";
	}
}
