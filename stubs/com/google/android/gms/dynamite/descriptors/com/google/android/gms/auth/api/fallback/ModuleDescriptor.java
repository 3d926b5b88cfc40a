package com.google.android.gms.dynamite.descriptors.com.google.android.gms.auth.api.fallback;

/**
 * STAND-IN for Google's sign-in service where Google Play services is missing (as under
 * Robolectric): it declares the local sign-in fallback module that DynamiteModule.getLocalVersion
 * looks for, so the served GoogleSignInClient takes its no-Play-services path: signOut() clears the
 * stored account and completes at once, and getSignInIntent() aims at the fallback sign-in, which
 * standin.GoogleSignInService answers.
 */
public class ModuleDescriptor {
    public static final String MODULE_ID = "com.google.android.gms.auth.api.fallback";
    public static final int MODULE_VERSION = 1;
}
