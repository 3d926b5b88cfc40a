/*
 * Collects static helpers used around the app: signing a request header, rebuilding a
 * SavedStateHandle from bundles, recursive file deletion, checking a component dependency graph
 * for cycles, resolving an activity's parent intent, mapping https URLs onto a local http base,
 * parsing font-family XML, storing the app locale list in a private file, and lenient message
 * formatting. Most helpers stand alone. saveLocales and readLocales both hold LOCK for their whole
 * open, parse or write, and close sequence. parseFontFamily relies on skipTag and
 * loadBase64Arrays, and buildAuthHeader relies on toHex. Subclasses supply the abstract transform,
 * hash, filter and flag operations.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.view.View;
import android.view.animation.PathInterpolator;

import androidx.core.content.res.FontResourcesParserCompat;
import androidx.core.provider.FontRequest;
import androidx.lifecycle.SavedStateHandle;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.material.motion.MotionUtils;
import com.google.firebase.components.DependencyException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kotlin.coroutines.Continuation;

import org.ixnolio.txat.R;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public abstract class AppHelpers {

    /**
     * Guards the locale record file. saveLocales and readLocales hold it from opening the file
     * until it is closed, so a read and a write in this process never interleave.
     */
    public static final Object LOCK = new Object();
    public static final ScratchPool SCRATCH_POOL = new ScratchPool((byte) 11);
    public static final ConfigStore DEFAULT_CONFIG = new ConfigStore(null, null, null, (byte) 7);
    public static ConfigStore config;
    public static final Object MUTEX = new Object();

    public AppHelpers() {}

    public AppHelpers(View view) {
        new PathInterpolator(0.1f, 0.1f, 0.0f, 1.0f);
        Context context = view.getContext();
        // resolveThemeDuration returns the given fallback in milliseconds (300, 150 or 100) when
        // the theme does not define the attribute.
        MotionUtils.resolveThemeDuration(context, R.attr.motionDurationMedium2, 300);
        MotionUtils.resolveThemeDuration(context, R.attr.motionDurationShort3, 150);
        MotionUtils.resolveThemeDuration(context, R.attr.motionDurationShort2, 100);
    }

    public static GoogleClient createClient(Context context) {
        // Builds the client with no API options and the library's default settings.
        return new GoogleClient(context, GoogleClient.API, Api.ApiOptions.NO_OPTIONS, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    // Signs uid, timestamp, nonce, client data and body hash with a per-user key derived from a fixed salt.
    public static String buildAuthHeader(String uid, String clientId, String clientSecret, byte[] body) {
        // Missing input gives null rather than an exception. clientId and body may be null: a null
        // clientId enters the signing string as the text "null".
        if (uid == null || uid.isEmpty() || clientSecret == null || clientSecret.isEmpty()) return null;
        try {
            // Whole seconds since the epoch. For example, 1700000000123 ms becomes "1700000000".
            String ts = String.valueOf(System.currentTimeMillis() / 1000L);
            byte[] nonceBytes = new byte[16];
            new SecureRandom().nextBytes(nonceBytes);
            // Sixteen random bytes give a 32-character lowercase hex nonce, so two calls in the
            // same second still sign different strings.
            String nonce = toHex(nonceBytes);
            // A null body and an empty body both use the literal "0" instead of a SHA-256 digest,
            // so the two sign identically.
            String bodyHash = "0";
            if (body != null && body.length > 0) {
                bodyHash = toHex(MessageDigest.getInstance("SHA-256").digest(body));
            }
            String[] fragments = new String[]{"<KEY_PART_0>", "<KEY_PART_1>", "<KEY_PART_2>", "<KEY_PART_3>", "<KEY_PART_4>", "<KEY_PART_5>"};
            int[] order = new int[]{2, 0, 4, 3, 5, 1};
            // The capacity is only a hint that assumes each fragment has the first one's length. A
            // wrong guess just makes the builder grow.
            StringBuilder saltBuilder = new StringBuilder(fragments.length * fragments[0].length());
            // The salt is the fragments concatenated in the order 2, 0, 4, 3, 5, 1, not in array
            // order.
            for (int idx : order) {
                saltBuilder.append(fragments[idx]);
            }
            byte[] saltKey = saltBuilder.toString().getBytes("UTF-8");
            byte[] uidBytes = uid.getBytes("UTF-8");
            Mac macDerive = Mac.getInstance("HmacSHA256");
            macDerive.init(new SecretKeySpec(saltKey, "HmacSHA256"));
            byte[] derived = macDerive.doFinal(uidBytes);
            // The per-user key is HMAC-SHA256 of the uid under the salt. Its 64-character hex
            // text, not the raw 32 bytes, is the key for the second HMAC.
            String seedKey = toHex(derived);
            // Six fields joined by ':' in a fixed order. The verifier must rebuild exactly this
            // string, including clientId, clientSecret and bodyHash, none of which appear in the
            // returned header.
            String signingString = uid + ":" + ts + ":" + nonce + ":" + clientId + ":" + clientSecret + ":" + bodyHash;
            byte[] keyBytes = seedKey.getBytes("UTF-8");
            byte[] signInput = signingString.getBytes("UTF-8");
            Mac hmac = Mac.getInstance("HmacSHA256");
            hmac.init(new SecretKeySpec(keyBytes, "HmacSHA256"));
            byte[] signature = hmac.doFinal(signInput);
            // The result has the form v=1;uid=<uid>;ts=<seconds>;nonce=<32 hex>;sig=<64 hex>.
            return "v=1;uid=" + uid
                    + ";ts=" + ts
                    + ";nonce=" + nonce
                    + ";sig=" + toHex(signature);
        } catch (Exception e) {
            // Any failure, such as an unavailable algorithm or an invalid key, is logged and
            // turned into null instead of being thrown.
            Log.w("TxatServerConfig", "buildAuthHeader failed", e);
            return null;
        }
    }

    /**
     * savedInstanceState takes precedence and must hold parallel "keys" and "values" lists. Only
     * when it is null is persistentState copied entry by entry. When both are null, the result is
     * an empty handle.
     */
    public static SavedStateHandle createStateBundle(Bundle savedInstanceState, Bundle persistentState) {
        if (savedInstanceState == null) {
            if (persistentState == null) {
                return new SavedStateHandle();
            }
            HashMap hashMap = new HashMap();
            for (String str2 : persistentState.keySet()) {
                // Throws NullPointerException if the bundle reports a null key.
                str2.getClass();
                Object obj = persistentState.get(str2);
                hashMap.put(str2, obj);
            }
            return new SavedStateHandle(hashMap);
        }
        ArrayList parcelableArrayList = savedInstanceState.getParcelableArrayList("keys");
        ArrayList parcelableArrayList2 = savedInstanceState.getParcelableArrayList("values");
        // Both lists must exist and have equal sizes. For example, three keys with two values logs
        // an error and returns null instead of a handle.
        if (parcelableArrayList == null || parcelableArrayList2 == null || parcelableArrayList.size() != parcelableArrayList2.size()) {
            DebugLog.error("Invalid bundle passed as restored state");
            return null;
        }
        // The LinkedHashMap keeps keys in their saved order. If a key repeats, the later value
        // replaces the earlier one.
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        int size = parcelableArrayList.size();
        for (int i = 0; i < size; i++) {
            Object obj2 = parcelableArrayList.get(i);
            // A null key throws NullPointerException. A non-String key fails at the cast with
            // ClassCastException.
            obj2.getClass();
            linkedHashMap.put((String) obj2, parcelableArrayList2.get(i));
        }
        return new SavedStateHandle(linkedHashMap);
    }

    /**
     * A plain file always returns true, whatever delete reports. A directory returns false when
     * listFiles gives null (I/O error or no access) or when any child call returns false.
     */
    public static boolean deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] listFiles = file.listFiles();
            if (listFiles == null) {
                return false;
            }
            boolean allDeleted = true;
            for (File file2 : listFiles) {
                // The recursive call comes first in the condition, so every child is still visited
                // after an earlier failure.
                if (!deleteRecursively(file2) || !allDeleted) {
                    allDeleted = false;
                }
            }
            return allDeleted;
        }
        file.delete();
        return true;
    }

    // Links providers to their consumers, then peels off nodes without dependents; leftovers form a cycle.
    public static void checkDependencyCycles(ArrayList components) {
        // Keys pair a capability with the provider's singleton flag, so the same capability can
        // sit under two different keys.
        HashMap providers = new HashMap(components.size());
        int size = components.size();
        int i = 0;
        while (i < size) {
            Component component = (Component) components.get(i);
            i++;
            DependencyNode node = new DependencyNode(component);
            for (Capability capability : (Set<Capability>) component.provides) {
                boolean singleton = component.singleton;
                ProviderKey key = new ProviderKey(capability, singleton);
                if (!providers.containsKey(key)) {
                    providers.put(key, new HashSet());
                }
                Set keyProviders = (Set) providers.get(key);
                // A non-singleton key allows only one provider, and a second one throws. A
                // singleton key collects any number of providers.
                if (!keyProviders.isEmpty() && !singleton) {
                    StringBuilder sb = new StringBuilder("Multiple components provide ");
                    sb.append(capability);
                    sb.append(".");
                    throw new IllegalArgumentException(sb.toString());
                }
                keyProviders.add(node);
            }
        }
        // Edges run from each consumer to every provider registered under its dependency's key,
        // and are mirrored into the provider's dependents. A dependency with no registered
        // provider adds no edge.
        for (Set<DependencyNode> nodes : (Collection<Set<DependencyNode>>) providers.values()) {
            for (DependencyNode consumer : nodes) {
                for (Dependency dependency : (Set<Dependency>) consumer.component.dependencies) {
                    // Lazy dependencies are skipped and add no edges. Kind 2 looks up providers
                    // registered with the flag set.
                    if (!dependency.lazy) {
                        ProviderKey key = new ProviderKey(dependency.capability, dependency.kind == 2);
                        Set<DependencyNode> keyProviders = (Set) providers.get(key);
                        if (keyProviders != null) {
                            for (DependencyNode provider : keyProviders) {
                                consumer.dependencies.add(provider);
                                provider.dependents.add(consumer);
                            }
                        }
                    }
                }
            }
        }
        // Nodes are collected from the provider map, so only components that provide at least one
        // capability take part in the peeling below.
        HashSet allNodes = new HashSet();
        for (Set nodes : (Collection<Set>) providers.values()) {
            allNodes.addAll(nodes);
        }
        // Peeling starts from nodes that nothing depends on.
        HashSet pending = new HashSet();
        Iterator it = allNodes.iterator();
        while (it.hasNext()) {
            DependencyNode node = (DependencyNode) it.next();
            if (node.dependents.isEmpty()) {
                pending.add(node);
            }
        }
        int removedCount = 0;
        // Each removed node is dropped from its providers' dependents. A provider that loses its
        // last dependent becomes removable too. For example, with A depending on B and B depending
        // on A, neither node ever enters pending and removedCount stays 0.
        while (!pending.isEmpty()) {
            DependencyNode removed = (DependencyNode) pending.iterator().next();
            pending.remove(removed);
            removedCount++;
            Iterator it2 = removed.dependencies.iterator();
            while (it2.hasNext()) {
                DependencyNode provider = (DependencyNode) it2.next();
                provider.dependents.remove(removed);
                if (provider.dependents.isEmpty()) {
                    pending.add(provider);
                }
            }
        }
        // When every component was peeled off, the graph is acyclic and the method returns
        // quietly.
        if (removedCount == components.size()) return;
        ArrayList cycle = new ArrayList();
        // The error lists each component still holding both a dependent and a dependency after
        // peeling.
        for (DependencyNode node : (HashSet<DependencyNode>) allNodes) {
            if (!node.dependents.isEmpty() && !node.dependencies.isEmpty()) {
                cycle.add(node.component);
            }
        }
        throw new DependencyException("Dependency cycle detected: " + Arrays.toString(cycle.toArray()));
    }

    public static final String hexIdentity(Object obj) {
        // Uses the identity hash, so an overridden hashCode does not change the result.
        return Integer.toHexString(System.identityHashCode(obj));
    }

    /**
     * Maps a primitive class to its wrapper, for example int to Integer and void to Void.
     * Non-primitive classes are returned unchanged.
     */
    public static final Class boxedClass(ClassWrapper classReference) {
        Class clazz = classReference.jClass();
        if (!clazz.isPrimitive()) {
            return clazz;
        }
        switch (clazz.getName()) {
            case "boolean":
                return Boolean.class;
            case "byte":
                return Byte.class;
            case "char":
                return Character.class;
            case "double":
                return Double.class;
            case "float":
                return Float.class;
            case "int":
                return Integer.class;
            case "long":
                return Long.class;
            case "short":
                return Short.class;
            case "void":
                return Void.class;
            default:
                return clazz;
        }
    }

    /**
     * The activity's own getParentActivityIntent wins. Otherwise the manifest is read: a missing
     * entry for the activity itself becomes IllegalArgumentException, while a bad parent name is
     * only logged and gives null.
     */
    public static Intent getParentActivityIntent(BaseActivity activity) {
        Intent parentActivityIntent = activity.getParentActivityIntent();
        if (parentActivityIntent != null) {
            return parentActivityIntent;
        }
        String parentActivityName = null;
        try {
            parentActivityName = getParentActivityName(activity, activity.getComponentName());
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        if (parentActivityName == null) {
            return null;
        }
        ComponentName componentName = new ComponentName(activity, parentActivityName);
        try {
            // A parent that declares no parent of its own is treated as a task root and gets a
            // main-activity intent. Any other parent gets a plain explicit intent.
            return getParentActivityName(activity, componentName) == null ? Intent.makeMainActivity(componentName) : new Intent().setComponent(componentName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("NavUtils", "getParentActivityIntent: bad parentActivityName '" + parentActivityName + "' in manifest");
            return null;
        }
    }

    /**
     * Works like getParentActivityIntent but takes the package from componentName and lets lookup
     * failures propagate to the caller.
     */
    public static Intent getParentIntentFor(BaseActivity activity, ComponentName componentName) throws PackageManager.NameNotFoundException {
        String parentActivityName = getParentActivityName(activity, componentName);
        if (parentActivityName == null) {
            return null;
        }
        ComponentName componentName2 = new ComponentName(componentName.getPackageName(), parentActivityName);
        return getParentActivityName(activity, componentName2) == null ? Intent.makeMainActivity(componentName2) : new Intent().setComponent(componentName2);
    }

    public static String getParentActivityName(Context context, ComponentName componentName) throws PackageManager.NameNotFoundException {
        PackageManager packageManager = context.getPackageManager();
        // The flag value depends on the API level, with Q and above using a different set.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? 269222528 : 787072;
        ActivityInfo activityInfo = packageManager.getActivityInfo(componentName, flags);
        String parentActivityName = activityInfo.parentActivityName;
        // The manifest parentActivityName attribute takes precedence over the PARENT_ACTIVITY
        // meta-data.
        if (parentActivityName != null) {
            return parentActivityName;
        }
        Bundle bundle = activityInfo.metaData;
        if (bundle == null) {
            return null;
        }
        String string = bundle.getString("android.support.PARENT_ACTIVITY");
        if (string == null) {
            return null;
        }
        // A leading '.' means the name is relative to the app's package. For example, ".Main"
        // becomes the package name followed by ".Main".
        if (string.charAt(0) == '.') {
            string = context.getPackageName() + string;
        }
        return string;
    }

    public static List listOf(Object obj) {
        // The list is immutable and holds exactly one element.
        List objects = Collections.singletonList(obj);
        objects.getClass();
        return objects;
    }

    public static final String LOCAL_BASE_PROPERTY = "txat.localBase";

    /**
     * The local http server that every https URL falls back to. The system property
     * txat.localBase points it at another host:port, e.g. http://127.0.0.1:8080/txat.
     */
    public static String localBase() {
        return System.getProperty(LOCAL_BASE_PROPERTY, "http://192.168.1.4/txat");
    }

    // Maps an https URL onto the local http server, keeping path and query.
    public static String rewriteToLocal(String url) {
        try {
            URL url2 = new URL(url);
            // Plain http, other schemes and malformed URLs all return null. For https, the host,
            // port and fragment are dropped.
            if (!"https".equalsIgnoreCase(url2.getProtocol())) return null;
            String query = url2.getQuery();
            // An empty query is dropped so no bare '?' is left. For example, path /a/b with query
            // x=1 becomes localBase() followed by /a/b?x=1.
            query = (query != null && !query.isEmpty()) ? "?" + url2.getQuery() : "";
            return localBase() + url2.getPath() + query;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Maps between url2 and its local form in either direction. When url equals url2, it returns
     * the local form. When url already equals that local form, it returns url2. In every other
     * case, or when url2 is null, it returns null.
     */
    public static String resolveUrl(String url, String url2) {
        if (url2 != null) {
            if (url.equals(url2)) return rewriteToLocal(url2);
            if (url.equals(rewriteToLocal(url2))) return url2;
        }
        return null;
    }

    /**
     * Returns a provider-based entry when the authority, package and query attributes are all
     * present. Otherwise it returns a files entry built from the nested font tags, or null when
     * there are none.
     */
    public static FontResourcesParserCompat.FamilyResourceEntry parseFontFamily(XmlResourceParser parser, Resources resources) throws IOException, XmlPullParserException {
        int ttcIndexAttr;
        int next;
        // Skips to the first START_TAG. Reaching END_DOCUMENT first means there is no root
        // element.
        do {
            next = parser.next();
        } while (next != XmlPullParser.START_TAG && next != XmlPullParser.END_DOCUMENT);
        if (next != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }
        parser.require(XmlPullParser.START_TAG, null, "font-family");
        if (!parser.getName().equals("font-family")) {
            skipTag(parser);
            return null;
        }
        // Attribute indices follow the FontAttributes.FONT_FAMILY order. When absent,
        // fetchStrategy defaults to 1 and timeout to 500. The array is recycled before child tags
        // are read.
        TypedArray attributes = resources.obtainAttributes(Xml.asAttributeSet(parser), FontAttributes.FONT_FAMILY);
        String providerAuthority = attributes.getString(0);
        String providerPackage = attributes.getString(5);
        String providerQuery = attributes.getString(6);
        String fallbackQuery = attributes.getString(2);
        int certsId = attributes.getResourceId(1, 0);
        int fetchStrategy = attributes.getInteger(3, 1);
        int timeout = attributes.getInteger(4, 500);
        String systemFontFamilyName = attributes.getString(7);
        attributes.recycle();
        if (providerAuthority != null && providerPackage != null && providerQuery != null) {
            while (parser.next() != XmlPullParser.END_TAG) skipTag(parser);
            List base64Arrays = loadBase64Arrays(resources, certsId);
            FontRequest fallbackRequest = null;
            // The fallback-query entry is built only when the fallback query attribute is
            // present. The query-based entry is always built.
            if (fallbackQuery != null) {
                fallbackRequest = new FontRequest(providerAuthority, providerPackage, fallbackQuery, base64Arrays);
            }
            return new FontFamilyContainer(new FontRequest(providerAuthority, providerPackage, providerQuery, base64Arrays), fallbackRequest, fetchStrategy, timeout, systemFontFamilyName);
        }
        ArrayList arrayList = new ArrayList();
        while (true) {
            if (parser.next() == XmlPullParser.END_TAG) break;
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            if (parser.getName().equals("font")) {
                TypedArray attributes2 = resources.obtainAttributes(Xml.asAttributeSet(parser), FontAttributes.FONT);
                // Each font attribute has two indices, and the higher one (8, 6, 9, 7, 5) is used
                // when present, otherwise the lower one (1, 2, 3, 4, 0). Weight defaults to 400,
                // italic is true only for the value 1, and ttc index defaults to 0.
                int weightAttr = 8;
                if (!attributes2.hasValue(8)) weightAttr = 1;
                int fontWeight = attributes2.getInt(weightAttr, 400);
                boolean italic = 1 == attributes2.getInt(attributes2.hasValue(6) ? 6 : 2, 0);
                ttcIndexAttr = 9;
                if (!attributes2.hasValue(9)) {
                    ttcIndexAttr = 3;
                }
                int index = attributes2.hasValue(7) ? 7 : 4;
                String string2 = attributes2.getString(index);
                int ttcIndex = attributes2.getInt(ttcIndexAttr, 0);
                int i6 = attributes2.hasValue(5) ? 5 : 0;
                int resourceId = attributes2.getResourceId(i6, 0);
                String string3 = attributes2.getString(i6);
                attributes2.recycle();
                // Anything nested inside a font tag is skipped, so the parser sits after its end
                // tag before the next sibling is read.
                while (parser.next() != XmlPullParser.END_TAG) {
                    skipTag(parser);
                }
                arrayList.add(new FontResourcesParserCompat.FontFileResourceEntry(string3, fontWeight, italic, string2, ttcIndex, resourceId));
            } else {
                skipTag(parser);
            }
        }
        // A family with no font children gives null rather than an empty entry.
        if (arrayList.isEmpty()) {
            return null;
        }
        return new FontResourcesParserCompat.FontFamilyFilesResourceEntry((FontResourcesParserCompat.FontFileResourceEntry[]) arrayList.toArray(new FontResourcesParserCompat.FontFileResourceEntry[0]));
    }

    /**
     * An empty string deletes the record file instead of writing an empty attribute. Otherwise it
     * writes a single locales element whose application_locales attribute holds str. Write
     * failures are logged and not thrown, and the stream is closed on every path.
     */
    public static void saveLocales(Context context, String str) {
        synchronized (LOCK) {
            if (str.equals("")) {
                context.deleteFile("androidx.appcompat.app.AppCompatDelegate.application_locales_record_file");
                return;
            }
            FileOutputStream openFileOutput;
            try {
                openFileOutput = context.openFileOutput("androidx.appcompat.app.AppCompatDelegate.application_locales_record_file", Context.MODE_PRIVATE);
            } catch (FileNotFoundException notFound) {
                Log.w("AppLocalesStorageHelper", "Storing App Locales : FileNotFoundException: Cannot open file androidx.appcompat.app.AppCompatDelegate.application_locales_record_file for writing ");
                return;
            }
            XmlSerializer newSerializer = Xml.newSerializer();
            try {
                try {
                    newSerializer.setOutput(openFileOutput, null);
                    newSerializer.startDocument("UTF-8", true);
                    newSerializer.startTag(null, "locales");
                    newSerializer.attribute(null, "application_locales", str);
                    newSerializer.endTag(null, "locales");
                    newSerializer.endDocument();
                } catch (Exception e) {
                    Log.w("AppLocalesStorageHelper", "Storing App Locales : Failed to persist app-locales in storage ", e);
                }
            } catch (Throwable th) {
                if (openFileOutput != null) {
                    try {
                        openFileOutput.close();
                    } catch (IOException ignored) {
                    }
                }
                throw th;
            }
            if (openFileOutput != null) {
                try {
                    openFileOutput.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Id 0 or an empty array gives an empty list. When the first item is a reference,
     * each non-zero reference names a string array and becomes its own inner list. Otherwise the
     * array itself is one inner list. Entries are decoded with Base64.DEFAULT.
     */
    public static List loadBase64Arrays(Resources resources, int i) {
        if (i == 0) {
            // Id 0 short-circuits before any resource lookup, so no TypedArray is obtained or
            // recycled.
            return Collections.emptyList();
        }
        TypedArray obtainTypedArray = resources.obtainTypedArray(i);
        try {
            if (obtainTypedArray.length() == 0) {
                return Collections.emptyList();
            }
            ArrayList arrayList = new ArrayList();
            if (obtainTypedArray.getType(0) == TypedValue.TYPE_REFERENCE) {
                for (int i2 = 0; i2 < obtainTypedArray.length(); i2++) {
                    int resourceId = obtainTypedArray.getResourceId(i2, 0);
                    if (resourceId != 0) {
                        String[] stringArray = resources.getStringArray(resourceId);
                        ArrayList arrayList2 = new ArrayList();
                        for (String str3 : stringArray) {
                            // Base64.decode throws IllegalArgumentException on malformed text. The
                            // exception propagates after the finally block recycles the array.
                            arrayList2.add(Base64.decode(str3, Base64.DEFAULT));
                        }
                        arrayList.add(arrayList2);
                    }
                }
            } else {
                String[] stringArray2 = resources.getStringArray(i);
                ArrayList arrayList3 = new ArrayList();
                for (String str4 : stringArray2) {
                    arrayList3.add(Base64.decode(str4, Base64.DEFAULT));
                }
                arrayList.add(arrayList3);
            }
            return arrayList;
        } finally {
            obtainTypedArray.recycle();
        }
    }

    /**
     * Returns "" when the file is missing or cannot be parsed. It stops at the first locales
     * element. An empty result also deletes the file, so later reads return "" straight away.
     */
    public static String readLocales(Context context) {
        String attributeValue = "";
        synchronized (LOCK) {
            FileInputStream fileInputStream;
            try {
                fileInputStream = context.openFileInput("androidx.appcompat.app.AppCompatDelegate.application_locales_record_file");
            } catch (FileNotFoundException notFound) {
                return attributeValue;
            }
            try {
                try {
                    XmlPullParser newPullParser = Xml.newPullParser();
                    newPullParser.setInput(fileInputStream, "UTF-8");
                    int depth = newPullParser.getDepth();
                    while (true) {
                        int next = newPullParser.next();
                        // Stops at the end of the document or at an end tag at or above the
                        // starting depth.
                        if (next == XmlPullParser.END_DOCUMENT || (next == XmlPullParser.END_TAG && newPullParser.getDepth() <= depth)) break;
                        // Only start tags are compared by name, since END_TAG and TEXT events are
                        // excluded first.
                        if (next != XmlPullParser.END_TAG && next != XmlPullParser.TEXT && newPullParser.getName().equals("locales")) {
                            attributeValue = newPullParser.getAttributeValue(null, "application_locales");
                            break;
                        }
                    }
                } catch (XmlPullParserException | IOException parseError) {
                    Log.w("AppLocalesStorageHelper", "Reading app Locales : Unable to parse through file :androidx.appcompat.app.AppCompatDelegate.application_locales_record_file");
                }
            } catch (Throwable th) {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException ignored) {
                    }
                }
                throw th;
            }
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException ignored) {
                }
            }
            if (attributeValue.isEmpty()) {
                context.deleteFile("androidx.appcompat.app.AppCompatDelegate.application_locales_record_file");
            }
            return attributeValue;
        }
    }

    /**
     * Must be called with the parser on a START_TAG. It consumes up to and including the matching
     * END_TAG by counting depth. For example, starting on <a> in <a><b/></a>, the start of b gives
     * 2, the end of b gives 1 and the end of a gives 0.
     */
    public static void skipTag(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            int next = parser.next();
            if (next != XmlPullParser.START_TAG) {
                if (next == XmlPullParser.END_TAG) {
                    depth--;
                }
            } else {
                depth++;
            }
        }
    }

    /**
     * A Nameable supplies its own text. Otherwise the result is toString plus '@' and the identity
     * hash in hex. When building that string threw, the ErrorWrapper is caught by failureOf and
     * the text is rebuilt from the class name, so toString is not called again.
     */
    public static final String toDebugString(Continuation obj) {
        if (obj instanceof Nameable) {
            return ((Nameable) obj).toString();
        }
        Object shortString;
        try {
            shortString = obj + "@" + hexIdentity(obj);
        } catch (Throwable th) {
            shortString = new ErrorWrapper(th);
        }
        if (ObjectUtils.failureOf(shortString) != null) {
            StringBuilder sb = new StringBuilder(obj.getClass().getName());
            sb.append('@');
            sb.append(hexIdentity(obj));
            shortString = sb.toString();
        }
        return (String) shortString;
    }

    public static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        // Masking with 0xFF stops sign extension, and each byte gives exactly two lowercase
        // digits. For example, -1 becomes "ff" and 10 becomes "0a".
        for (byte b : data) sb.append(String.format("%02x", b & 0xFF));
        return sb.toString();
    }

    /**
     * Replaces each "%s" in turn with the next argument. Extra arguments are appended in brackets,
     * and extra "%s" markers stay literal. For example, ("a %s b", 1, 2) gives "a 1 b [2]". Other
     * format specifiers are not interpreted.
     */
    public static String formatMessage(String str, Object... objArr) {
        int length = objArr.length;
        // Reserves 16 characters per argument as a capacity guess.
        StringBuilder sb = new StringBuilder(str.length() + (length * 16));
        int i = 0;
        int i2 = 0;
        while (i < objArr.length) {
            int indexOf = str.indexOf("%s", i2);
            if (indexOf == -1) {
                break;
            }
            sb.append(str, i2, indexOf);
            sb.append(lenientToString(objArr[i]));
            i2 = indexOf + 2;
            i++;
        }
        sb.append(str, i2, str.length());
        if (i < objArr.length) {
            String separator = " [";
            while (i < objArr.length) {
                sb.append(separator);
                sb.append(lenientToString(objArr[i]));
                i++;
                separator = ", ";
            }
            sb.append(']');
        }
        return sb.toString();
    }

    /**
     * null becomes "null". When toString throws an Exception, a warning is logged and the text
     * "<Class@hex threw ExceptionClass>" is returned instead of propagating. An Error is not
     * caught.
     */
    public static String lenientToString(Object obj) {
        if (obj == null) {
            return "null";
        }
        try {
            return obj.toString();
        } catch (Exception ex) {
            String cls = obj.getClass().getName();
            String identity = Integer.toHexString(System.identityHashCode(obj));
            StringBuilder sb = new StringBuilder(cls.length() + 1 + identity.length());
            sb.append(cls);
            sb.append("@");
            sb.append(identity);
            String str3 = sb.toString();
            Logger.getLogger("com.google.common.base.Strings")
                    .logp(Level.WARNING, "com.google.common.base.Strings", "lenientToString",
                            "Exception during lenientFormat for ".concat(str3), ex);
            cls = ex.getClass().getName();
            sb = new StringBuilder(str3.length() + 8 + cls.length() + 1);
            sb.append("<");
            sb.append(str3);
            sb.append(" threw ");
            sb.append(cls);
            sb.append(">");
            return sb.toString();
        }
    }

    public abstract String transform(byte[] bytes, int offset, int length) throws ResourceException;

    public abstract int computeHash(String algorithm, byte[] data, int offset, int length);

    public abstract InputFilter[] applyFilters(InputFilter[] filters);

    public abstract void setAllowed(boolean allowed);

    public abstract void setActive(boolean active);

}
