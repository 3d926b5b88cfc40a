package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import org.ixnolio.txat.R;
import org.ixnolio.txat.TxatDatabaseHelper;

/**
 * Statics shared by the screens and the library copies. An instance is the callback of a loading
 * step: onSuccess with what was loaded, or onError with why it failed.
 */
public abstract class ConversationRefresher {

    public abstract void onSuccess(SessionHandle handle);

    public abstract void onError(Throwable error);

    /**
     * The Kotlin simple name of a primitive, boxed or core Java class name, e.g. "int" and
     * "java.lang.Integer" give "Int", "java.util.List" gives "List"; null for any other name.
     */
    public static String simpleNameFor(String className) {
        switch (className) {
            case "boolean": case "java.lang.Boolean": return "Boolean";
            case "byte": case "java.lang.Byte": return "Byte";
            case "char": case "java.lang.Character": return "Char";
            case "double": case "java.lang.Double": return "Double";
            case "float": case "java.lang.Float": return "Float";
            case "int": case "java.lang.Integer": return "Int";
            case "long": case "java.lang.Long": return "Long";
            case "short": case "java.lang.Short": return "Short";
            case "java.lang.Object": return "Any";
            case "java.lang.String": return "String";
            case "java.lang.CharSequence": return "CharSequence";
            case "java.lang.Throwable": return "Throwable";
            case "java.lang.Cloneable": return "Cloneable";
            case "java.lang.Number": return "Number";
            case "java.lang.Comparable": return "Comparable";
            case "java.lang.Enum": return "Enum";
            case "java.lang.annotation.Annotation": return "Annotation";
            case "java.lang.Iterable": return "Iterable";
            case "java.util.Iterator": return "Iterator";
            case "java.util.Collection": return "Collection";
            case "java.util.List": return "List";
            case "java.util.Set": return "Set";
            case "java.util.ListIterator": return "ListIterator";
            case "java.util.Map": return "Map";
            case "java.util.Map$Entry": return "Entry";
            default: return null;
        }
    }

    /**
     * Sets each contact's conversation preview and time from its last stored message, so the
     * contact list that follows shows what the chats hold (e.g. after messages were restored or
     * received while the list was away).
     */
    public static void refresh(Context context) {
        TxatDatabaseHelper db = new TxatDatabaseHelper(context);
        for (String[] contact : db.getContacts()) {
            if (!db.hasConversation(contact[0])) continue;
            List<String[]> messages = db.getMessages(contact[0]);
            if (messages.isEmpty()) continue;
            String[] last = messages.get(messages.size() - 1);
            db.updateConversationPreview(contact[0], last[2], Long.parseLong(last[4]));
        }
    }

    /** Shows the last stored admin notice (title and text) over the given screen. */
    public static void showAdminNotice(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("txat_admin_notice", 0);
        String title = prefs.getString("title", activity.getString(R.string.admin_notice_title));
        String text = prefs.getString("text", "");
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(R.string.close, null)
                .show());
    }
}
