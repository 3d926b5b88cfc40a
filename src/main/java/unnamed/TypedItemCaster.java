package unnamed;

import kotlin.jvm.functions.Function1;

public final class TypedItemCaster implements Function1 {
    @Override
    public final Object invoke(Object obj) {
        ContextItem item = (ContextItem) obj;
        // Returns null for items that are not TypedContextItem. A non-ContextItem argument throws
        // ClassCastException.
        return item instanceof TypedContextItem ? (TypedContextItem) item : null;
    }
}
