/*
 * Finds Throwable's public addSuppressed(Throwable) method by reflection once, during class
 * initialization, and publishes it as addSuppressedMethod. The field stays null when no matching
 * method exists.
 */
package unnamed;

import java.lang.reflect.Method;

public abstract class SuppressedReflection {
    public static final Method addSuppressedMethod;

    static {
        // getMethods returns public methods, inherited ones included, in no guaranteed order.
        Method[] methods = Throwable.class.getMethods();
        int length = methods.length;
        Method method = null;
        int index = 0;
        while (true) {
            if (index >= length) {
                break;
            }
            Method candidate = methods[index];
            if (ContactSyncNotifier.areEqual(candidate.getName(), "addSuppressed")) {
                Class[] parameterTypes = candidate.getParameterTypes();
                // Nulling the array for any other parameter count makes the check below compare
                // null with Throwable.class and reject the method, which also avoids indexing an
                // empty array.
                if (!(parameterTypes.length == 1)) {
                    parameterTypes = null;
                }
                if (ContactSyncNotifier.areEqual(parameterTypes != null ? parameterTypes[0] : null, Throwable.class)) {
                    method = candidate;
                    break;
                }
            }
            index++;
        }
        addSuppressedMethod = method;
        // scans for getSuppressed; the result is not kept
        int suppressedIndex = 0;
        while (true) {
            if (suppressedIndex >= length) {
                break;
            } else if (ContactSyncNotifier.areEqual(methods[suppressedIndex].getName(), "getSuppressed")) {
                break;
            } else {
                suppressedIndex++;
            }
        }
    }
}
