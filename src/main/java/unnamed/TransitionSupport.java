/*
 * Each handle is made once, when the class initializes, by loading a class by name and calling its
 * no-argument constructor; a library that is not on the classpath leaves its handle null instead
 * of failing.
 */
package unnamed;

import androidx.fragment.app.FragmentTransitionImpl;

import java.lang.reflect.Constructor;

/**
 * The fragment transition handles: FRAMEWORK for android.transition, ANDROIDX for
 * androidx.transition (null when neither can be had).
 */
public final class TransitionSupport {
    public static final FragmentTransitionImpl FRAMEWORK = load("androidx.fragment.app.FragmentTransitionCompat21");
    public static final FragmentTransitionImpl ANDROIDX = load("androidx.transition.FragmentTransitionSupport");

    private static FragmentTransitionImpl load(String className) {
        try {
            Constructor constructor = Class.forName(className).getDeclaredConstructor();
            // The constructor need not be public, so access checks are turned off before it is
            // called.
            constructor.setAccessible(true);
            return (FragmentTransitionImpl) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            // A missing class or constructor, or a constructor that throws, ends here.
            return null;
        }
    }
}
