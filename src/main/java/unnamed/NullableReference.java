/*
 * Wraps a single AtomicReference that starts out holding null.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReference;

public final class NullableReference {
	public final AtomicReference value;

	public NullableReference() {
		this.value = new AtomicReference(null);
	}
}
