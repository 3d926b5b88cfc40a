package unnamed;

import android.content.Context;

/**
 * Opens a stored value on first use; kind 1 opens the private preferences file named name.
 */
public final class ValueLoader {
    public final Context context;
    public final String name;
    public final byte kind;

    public ValueLoader(Context context, String name, byte kind) {
        this.context = context;
        this.name = name;
        this.kind = kind;
    }

    public final Object load() {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
