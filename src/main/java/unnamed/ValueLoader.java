package unnamed;

import android.content.Context;

import com.google.firebase.inject.Provider;

/**
 * Opens a stored value for a Lazy, which asks once; kind 1 opens the private preferences file
 * named name.
 */
public final class ValueLoader implements Provider {
    public final Context context;
    public final String name;
    public final byte kind;

    public ValueLoader(Context context, String name, byte kind) {
        this.context = context;
        this.name = name;
        this.kind = kind;
    }

    @Override
    public final Object get() {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
