/*
 * Copies values from a preferences source into a PreferenceMap without overwriting keys the target
 * already holds. invoke builds a fresh task with arity 3, stores the source and target in fields
 * and runs invokeSuspend at once with Unit; invokeSuspend needs those fields set first.
 * invokeSuspend filters the source entries, rebuilds set values and drops keys already in the
 * target. It writes the rest into a mutable copy of the target and returns a second copy built
 * with the flag true.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function3;

public final class MigrationTask extends SuspendTask implements Function3 {
    public PrefsSource source;
    public PreferenceMap target;

    public MigrationTask(int arity, AnyObject completion) {
        super(arity, completion);
    }

    @Override
    public final Object invoke(Object source, Object target, Object completion) {
        MigrationTask task = new MigrationTask(3, (AnyObject) completion);
        task.source = (PrefsSource) source;
        task.target = (PreferenceMap) target;
        return task.invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object data) {
        // A failed result passed in is rethrown here, before any preference is read.
        ResultKt.throwOnFailure(data);
        PrefsSource source = this.source;
        PreferenceMap target = this.target;
        // Collects the names of keys already in the target; they are compared as strings against
        // the source keys further down.
        Set currentKeySet = target.asMap().keySet();
        ArrayList currentKeys = new ArrayList(CollectionsKt.collectionSizeOrDefault(currentKeySet, 10));
        Iterator keyIterator = currentKeySet.iterator();
        while (keyIterator.hasNext()) {
            currentKeys.add(((PrefKey) keyIterator.next()).name);
        }

        Map<String, ?> all = source.preferences.getAll();
        LinkedHashMap res = new LinkedHashMap();
        Iterator entryIterator = all.entrySet().iterator();
        while (entryIterator.hasNext()) {
            Map.Entry entry = (Map.Entry) entryIterator.next();
            String key = (String) entry.getKey();
            // Without an explicit key set every stored preference is taken
            Set keysToMigrate = source.keysToMigrate;
            boolean include = keysToMigrate == null || keysToMigrate.contains(key);
            if (include) {
                res.put(entry.getKey(), entry.getValue());
            }
        }

        LinkedHashMap copied = new LinkedHashMap(MapsKt.mapCapacity(res.size()));
        for (Map.Entry entry : (Set<Map.Entry>) res.entrySet()) {
            Object key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Set) {
                // Set values are rebuilt with toSet from their elements before being stored.
                value = CollectionsKt.toSet((Iterable) value);
            }
            copied.put(key, value);
        }

        LinkedHashMap oldPrefsToMigrate = new LinkedHashMap();
        for (Map.Entry entry : (Set<Map.Entry>) copied.entrySet()) {
            // Existing target keys win: for a target holding theme and a source holding theme and
            // count, only count goes on to be migrated.
            if (!currentKeys.contains((String) entry.getKey())) {
                oldPrefsToMigrate.put(entry.getKey(), entry.getValue());
            }
        }

        // Writes go to a copy of the target's map built with flag false, so the target passed in
        // is not written.
        PreferenceMap migrated = new PreferenceMap(new LinkedHashMap(target.asMap()), false);
        for (Map.Entry entry : (Set<Map.Entry>) oldPrefsToMigrate.entrySet()) {
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            // Only Boolean, Float, Integer, Long, String and Set values are written; a value of
            // any other type is skipped.
            if (value instanceof Boolean) {
                migrated.set(new PrefKey(key), value);
                continue;
            }
            if (value instanceof Float) {
                migrated.set(new PrefKey(key), value);
                continue;
            }
            if (value instanceof Integer) {
                migrated.set(new PrefKey(key), value);
                continue;
            }
            if (value instanceof Long) {
                migrated.set(new PrefKey(key), value);
                continue;
            }
            if (value instanceof String) {
                migrated.set(new PrefKey(key), value);
                continue;
            }
            if (value instanceof Set) {
                migrated.set(new PrefKey(key), value);
            }
        }

        // The result is another copy of the merged map, this time built with the flag true.
        return new PreferenceMap(new LinkedHashMap(migrated.asMap()), true);
    }
}
