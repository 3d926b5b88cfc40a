/*
 * Holds the app's colour palette in mutable static fields and paints it onto activities, dialogs
 * and view trees. A theme name is stored in a private SharedPreferences file. applyThemePalette
 * copies the matching colours into the static fields, and apply, tintBars and styleDialog reload
 * them from the stored name before painting. HEADER is then replaced by a colour chosen from
 * ContactSyncNotifier.getUpdateState, so the system bars and the known header views follow that
 * state. The same state drives the toolbar badge and the version footer; the remaining methods
 * format message times and version text.
 */
package org.ixnolio.txat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import unnamed.ContactSyncNotifier;
import unnamed.ActionClickListener;

/**
 * Centralised palette and theming helpers.
 */
public final class TxatUi {

    /**
     * SharedPreferences file name; getTheme, setTheme and clear all open this same file, so clear
     * also drops the stored theme.
     */
    private static final String PREFS = "txat_ui";
    /**
     * Only key written to the file; when it is missing, getTheme reads back THEME_DEFAULT.
     */
    private static final String KEY_THEME = "theme";

    /**
     * Each theme name must appear both in the whitelist in setTheme and as a branch in
     * applyThemePalette. A name present in only one of them ends up rendered with the default
     * palette.
     */
    public static final String THEME_DEFAULT = "default";
    public static final String THEME_LIGHT = "light";
    public static final String THEME_DARK = "dark";
    public static final String THEME_RED = "red";
    public static final String THEME_GREEN = "green";
    public static final String THEME_PINK = "pink";
    public static final String THEME_PURPLE = "purple";
    public static final String THEME_INDIGO = "indigo";
    public static final String THEME_TEAL = "teal";
    public static final String THEME_CYAN = "cyan";
    public static final String THEME_BROWN = "brown";
    public static final String THEME_BLUE_GREY = "blue_grey";

    /**
     * Shared, non-final palette slots. Every applyThemePalette call overwrites all seventeen of
     * them, and apply and tintBars then overwrite HEADER again, so readers see whatever the most
     * recent call left.
     */
    public static int BG;
    public static int SURFACE;
    public static int TEXT;
    public static int MUTED;
    /**
     * Holds the palette's header colour only until apply or tintBars replace it with
     * currentBarColor. Because currentBarColor returns HEADER in its default case, the palette
     * must be reloaded first or an earlier bar colour would stick.
     */
    public static int HEADER;
    public static int TICK_READ;
    public static int FAB_GREEN;
    public static int INCOMING;
    public static int OUTGOING;
    public static int READ;
    public static int OUTGOING_TEXT;
    public static int INCOMING_TEXT;
    public static int BUTTON_BG;
    public static int BUTTON_TEXT;
    public static int BUTTON_PRIMARY;
    public static int BORDER;
    public static int STATUS_FAILED;

    /** Bar colours by update state. */
    public static final int BAR_OK = Color.rgb(0x25, 0x84, 0x49);
    /**
     * These bar colours are fixed rather than taken from the palette, so each update state gives
     * the same bar colour under every theme.
     */
    public static final int BAR_UPDATE = Color.rgb(0xE6, 0x7E, 0x22);
    public static final int BAR_REQUIRED = Color.rgb(0xB2, 0x22, 0x22);
    public static final int BAR_TEST = Color.rgb(0x38, 0x67, 0xD6);

    static {
        // Runs at class initialisation so the colour fields hold the default palette before any
        // stored theme is read.
        applyThemePalette(THEME_DEFAULT);
    }

    /**
     * Nothing here validates the stored name, but applyThemePalette treats any unknown name as the
     * default palette.
     */
    public static String getTheme(Context c) { return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_THEME, THEME_DEFAULT); }

    public static void setTheme(Context c, String theme) {
        // Any name outside the twelve constants, including null, is replaced by THEME_DEFAULT, so
        // a value written by this method is always one of the constants.
        if (!THEME_LIGHT.equals(theme) && !THEME_DEFAULT.equals(theme) && !THEME_DARK.equals(theme) && !THEME_RED.equals(theme) && !THEME_GREEN.equals(theme)
                && !THEME_PINK.equals(theme) && !THEME_PURPLE.equals(theme) && !THEME_INDIGO.equals(theme) && !THEME_TEAL.equals(theme) && !THEME_CYAN.equals(theme)
                && !THEME_BROWN.equals(theme) && !THEME_BLUE_GREY.equals(theme)) theme = THEME_DEFAULT;
        // apply() on the editor writes asynchronously; the next line switches the palette in
        // memory anyway, so this process sees the new colours at once.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_THEME, theme).apply();
        // Updates only the static fields; views already drawn keep their old colours until apply,
        // tintBars or styleViewTree runs on them.
        applyThemePalette(theme);
    }

    /**
     * Picks one palette by exact, case-sensitive name match and writes all seventeen colour
     * fields. Null or an unrecognised name, such as "Dark" with a capital, falls through to the
     * final branch.
     */
    public static void applyThemePalette(String theme) {
        if (THEME_LIGHT.equals(theme)) {
            BG = Color.rgb(250, 250, 250);
            SURFACE = Color.rgb(255, 255, 255);
            TEXT = Color.rgb(33, 33, 33);
            MUTED = Color.rgb(97, 97, 97);
            HEADER = Color.rgb(66, 66, 66);
            TICK_READ = Color.rgb(66, 66, 66);
            FAB_GREEN = Color.rgb(0, 137, 123);
            INCOMING = Color.rgb(245, 245, 245);
            OUTGOING = Color.rgb(220, 252, 231);
            READ = Color.rgb(97, 97, 97);
            OUTGOING_TEXT = Color.rgb(22, 101, 52);
            INCOMING_TEXT = Color.rgb(33, 33, 33);
            BUTTON_BG = Color.rgb(238, 238, 238);
            BUTTON_TEXT = Color.rgb(33, 33, 33);
            BUTTON_PRIMARY = Color.rgb(66, 66, 66);
            BORDER = Color.rgb(224, 224, 224);
            STATUS_FAILED = Color.rgb(211, 47, 47);
        } else if (THEME_DARK.equals(theme)) {
            BG = Color.rgb(18, 18, 18);
            SURFACE = Color.rgb(30, 30, 30);
            TEXT = Color.rgb(225, 225, 225);
            MUTED = Color.rgb(154, 154, 154);
            HEADER = Color.rgb(30, 64, 175);
            TICK_READ = Color.rgb(79, 195, 247);
            FAB_GREEN = Color.rgb(0, 150, 136);
            INCOMING = Color.rgb(38, 50, 56);
            OUTGOING = Color.rgb(27, 94, 32);
            READ = Color.rgb(0, 200, 83);
            OUTGOING_TEXT = Color.rgb(165, 214, 167);
            INCOMING_TEXT = Color.rgb(144, 202, 249);
            BUTTON_BG = Color.rgb(48, 48, 48);
            BUTTON_TEXT = Color.rgb(225, 225, 225);
            BUTTON_PRIMARY = Color.rgb(187, 134, 252);
            BORDER = Color.rgb(66, 66, 66);
            STATUS_FAILED = Color.rgb(239, 83, 80);
        } else if (THEME_RED.equals(theme)) {
            BG = Color.rgb(255, 235, 238);
            SURFACE = Color.rgb(255, 255, 255);
            TEXT = Color.rgb(62, 14, 12);
            MUTED = Color.rgb(154, 79, 75);
            HEADER = Color.rgb(183, 28, 28);
            TICK_READ = Color.rgb(183, 28, 28);
            FAB_GREEN = Color.rgb(0, 137, 123);
            INCOMING = Color.rgb(255, 205, 210);
            OUTGOING = Color.rgb(220, 252, 231);
            READ = Color.rgb(211, 47, 47);
            OUTGOING_TEXT = Color.rgb(22, 101, 52);
            INCOMING_TEXT = Color.rgb(105, 18, 18);
            BUTTON_BG = Color.rgb(255, 205, 210);
            BUTTON_TEXT = Color.rgb(62, 14, 12);
            BUTTON_PRIMARY = Color.rgb(183, 28, 28);
            BORDER = Color.rgb(239, 154, 154);
            STATUS_FAILED = Color.rgb(211, 47, 47);
        } else if (THEME_GREEN.equals(theme)) {
            BG = Color.rgb(232, 245, 233);
            SURFACE = Color.rgb(255, 255, 255);
            TEXT = Color.rgb(21, 57, 27);
            MUTED = Color.rgb(94, 125, 98);
            HEADER = Color.rgb(27, 94, 32);
            TICK_READ = Color.rgb(27, 94, 32);
            FAB_GREEN = Color.rgb(0, 137, 123);
            INCOMING = Color.rgb(200, 230, 201);
            OUTGOING = Color.rgb(220, 252, 231);
            READ = Color.rgb(46, 125, 50);
            OUTGOING_TEXT = Color.rgb(18, 86, 22);
            INCOMING_TEXT = Color.rgb(21, 57, 27);
            BUTTON_BG = Color.rgb(200, 230, 201);
            BUTTON_TEXT = Color.rgb(21, 57, 27);
            BUTTON_PRIMARY = Color.rgb(27, 94, 32);
            BORDER = Color.rgb(165, 214, 167);
            STATUS_FAILED = Color.rgb(211, 47, 47);
        } else if (THEME_PINK.equals(theme)) {
            BG = Color.rgb(252, 228, 236);
            SURFACE = Color.rgb(255, 255, 255);
            TEXT = Color.rgb(58, 12, 33);
            MUTED = Color.rgb(122, 86, 102);
            HEADER = Color.rgb(173, 20, 87);
            TICK_READ = Color.rgb(173, 20, 87);
            FAB_GREEN = Color.rgb(216, 27, 96);
            INCOMING = Color.rgb(248, 187, 208);
            OUTGOING = Color.rgb(220, 252, 231);
            READ = Color.rgb(194, 24, 91);
            OUTGOING_TEXT = Color.rgb(22, 101, 52);
            INCOMING_TEXT = Color.rgb(116, 14, 64);
            BUTTON_BG = Color.rgb(248, 187, 208);
            BUTTON_TEXT = Color.rgb(58, 12, 33);
            BUTTON_PRIMARY = Color.rgb(173, 20, 87);
            BORDER = Color.rgb(244, 143, 177);
            STATUS_FAILED = Color.rgb(211, 47, 47);
        } else if (THEME_PURPLE.equals(theme)) {
            BG = Color.rgb(243, 229, 245);
            SURFACE = Color.rgb(255, 255, 255);
            TEXT = Color.rgb(54, 15, 79);
            MUTED = Color.rgb(115, 90, 124);
            HEADER = Color.rgb(106, 27, 154);
            TICK_READ = Color.rgb(106, 27, 154);
            FAB_GREEN = Color.rgb(142, 36, 170);
            INCOMING = Color.rgb(225, 190, 231);
            OUTGOING = Color.rgb(220, 252, 231);
            READ = Color.rgb(123, 31, 162);
            OUTGOING_TEXT = Color.rgb(22, 101, 52);
            INCOMING_TEXT = Color.rgb(60, 17, 93);
            BUTTON_BG = Color.rgb(225, 190, 231);
            BUTTON_TEXT = Color.rgb(54, 15, 79);
            BUTTON_PRIMARY = Color.rgb(106, 27, 154);
            BORDER = Color.rgb(206, 147, 216);
            STATUS_FAILED = Color.rgb(211, 47, 47);
        } else if (THEME_INDIGO.equals(theme)) {
            BG = Color.rgb(232, 234, 246);
            SURFACE = Color.rgb(255, 255, 255);
            TEXT = Color.rgb(34, 38, 79);
            MUTED = Color.rgb(89, 96, 138);
            HEADER = Color.rgb(40, 53, 147);
            TICK_READ = Color.rgb(40, 53, 147);
            FAB_GREEN = Color.rgb(57, 73, 171);
            INCOMING = Color.rgb(197, 202, 233);
            OUTGOING = Color.rgb(220, 252, 231);
            READ = Color.rgb(48, 63, 159);
            OUTGOING_TEXT = Color.rgb(22, 101, 52);
            INCOMING_TEXT = Color.rgb(26, 35, 126);
            BUTTON_BG = Color.rgb(197, 202, 233);
            BUTTON_TEXT = Color.rgb(34, 38, 79);
            BUTTON_PRIMARY = Color.rgb(40, 53, 147);
            BORDER = Color.rgb(159, 168, 218);
            STATUS_FAILED = Color.rgb(211, 47, 47);
        } else if (THEME_TEAL.equals(theme)) {
            BG = Color.rgb(224, 242, 241);
            SURFACE = Color.rgb(255, 255, 255);
            TEXT = Color.rgb(18, 60, 52);
            MUTED = Color.rgb(72, 118, 110);
            HEADER = Color.rgb(0, 77, 64);
            TICK_READ = Color.rgb(0, 77, 64);
            FAB_GREEN = Color.rgb(0, 137, 123);
            INCOMING = Color.rgb(178, 223, 219);
            OUTGOING = Color.rgb(220, 252, 231);
            READ = Color.rgb(0, 121, 107);
            OUTGOING_TEXT = Color.rgb(22, 101, 52);
            INCOMING_TEXT = Color.rgb(0, 48, 40);
            BUTTON_BG = Color.rgb(178, 223, 219);
            BUTTON_TEXT = Color.rgb(18, 60, 52);
            BUTTON_PRIMARY = Color.rgb(0, 77, 64);
            BORDER = Color.rgb(128, 203, 196);
            STATUS_FAILED = Color.rgb(211, 47, 47);
        } else if (THEME_CYAN.equals(theme)) {
            BG = Color.rgb(224, 247, 250);
            SURFACE = Color.rgb(255, 255, 255);
            TEXT = Color.rgb(8, 66, 72);
            MUTED = Color.rgb(56, 122, 130);
            HEADER = Color.rgb(0, 131, 143);
            TICK_READ = Color.rgb(0, 131, 143);
            FAB_GREEN = Color.rgb(0, 151, 167);
            INCOMING = Color.rgb(178, 235, 242);
            OUTGOING = Color.rgb(220, 252, 231);
            READ = Color.rgb(0, 151, 167);
            OUTGOING_TEXT = Color.rgb(22, 101, 52);
            INCOMING_TEXT = Color.rgb(0, 72, 76);
            BUTTON_BG = Color.rgb(178, 235, 242);
            BUTTON_TEXT = Color.rgb(8, 66, 72);
            BUTTON_PRIMARY = Color.rgb(0, 131, 143);
            BORDER = Color.rgb(128, 222, 234);
            STATUS_FAILED = Color.rgb(211, 47, 47);
        } else if (THEME_BROWN.equals(theme)) {
            BG = Color.rgb(239, 235, 233);
            SURFACE = Color.rgb(255, 255, 255);
            TEXT = Color.rgb(62, 39, 35);
            MUTED = Color.rgb(112, 90, 82);
            HEADER = Color.rgb(78, 52, 46);
            TICK_READ = Color.rgb(78, 52, 46);
            FAB_GREEN = Color.rgb(121, 85, 72);
            INCOMING = Color.rgb(215, 204, 200);
            OUTGOING = Color.rgb(220, 252, 231);
            READ = Color.rgb(109, 76, 65);
            OUTGOING_TEXT = Color.rgb(22, 101, 52);
            INCOMING_TEXT = Color.rgb(62, 39, 35);
            BUTTON_BG = Color.rgb(215, 204, 200);
            BUTTON_TEXT = Color.rgb(62, 39, 35);
            BUTTON_PRIMARY = Color.rgb(78, 52, 46);
            BORDER = Color.rgb(188, 170, 164);
            STATUS_FAILED = Color.rgb(211, 47, 47);
        } else if (THEME_BLUE_GREY.equals(theme)) {
            BG = Color.rgb(236, 239, 241);
            SURFACE = Color.rgb(255, 255, 255);
            TEXT = Color.rgb(55, 68, 75);
            MUTED = Color.rgb(91, 108, 118);
            HEADER = Color.rgb(55, 71, 79);
            TICK_READ = Color.rgb(55, 71, 79);
            FAB_GREEN = Color.rgb(84, 110, 122);
            INCOMING = Color.rgb(207, 216, 220);
            OUTGOING = Color.rgb(220, 252, 231);
            READ = Color.rgb(96, 125, 139);
            OUTGOING_TEXT = Color.rgb(22, 101, 52);
            INCOMING_TEXT = Color.rgb(55, 68, 75);
            BUTTON_BG = Color.rgb(207, 216, 220);
            BUTTON_TEXT = Color.rgb(55, 68, 75);
            BUTTON_PRIMARY = Color.rgb(55, 71, 79);
            BORDER = Color.rgb(176, 190, 197);
            STATUS_FAILED = Color.rgb(211, 47, 47);
        } else {
            // Default palette, used for THEME_DEFAULT itself, which has no branch of its own, and
            // for every unmatched name.
            BG = Color.rgb(240, 244, 248);
            SURFACE = Color.rgb(255, 255, 255);
            TEXT = Color.rgb(30, 41, 59);
            MUTED = Color.rgb(71, 85, 105);
            HEADER = Color.rgb(30, 64, 175);
            TICK_READ = Color.rgb(30, 64, 175);
            FAB_GREEN = Color.rgb(0, 137, 123);
            INCOMING = Color.rgb(219, 234, 254);
            OUTGOING = Color.rgb(209, 250, 229);
            READ = Color.rgb(37, 99, 235);
            OUTGOING_TEXT = Color.rgb(6, 95, 70);
            INCOMING_TEXT = Color.rgb(30, 58, 138);
            BUTTON_BG = Color.rgb(226, 232, 240);
            BUTTON_TEXT = Color.rgb(30, 41, 59);
            BUTTON_PRIMARY = Color.rgb(30, 64, 175);
            BORDER = Color.rgb(203, 213, 225);
            STATUS_FAILED = Color.rgb(220, 38, 38);
        }
    }

    /** Bar colour for the current update state: 1 update, 2 required, 3 test, otherwise the header colour. */
    public static int currentBarColor(Context c) {
        // The state is read fresh on each call; for example, state 2 gives BAR_REQUIRED, while 0
        // or any other unlisted value returns whatever HEADER holds at that moment.
        switch (ContactSyncNotifier.getUpdateState(c)) {
            case 1: return BAR_UPDATE;
            case 2: return BAR_REQUIRED;
            case 3: return BAR_TEST;
            default: return HEADER;
        }
    }

    /**
     * Applies the full theme to the Activity's window: bar colours, background
     * and text colours of the view tree.
     */
    public static void apply(Activity a) {
        // Returns quietly on a null activity, leaving the static palette untouched.
        if (a == null) return;
        // Must come before currentBarColor. Its fallback returns HEADER, so reloading here resets
        // HEADER to the theme's header colour rather than a bar colour left by an earlier call.
        applyThemePalette(getTheme(a));
        HEADER = currentBarColor(a);
        // Both system bars take the state colour; with update state 1, for example, they use
        // BAR_UPDATE.
        a.getWindow().setStatusBarColor(HEADER);
        a.getWindow().setNavigationBarColor(HEADER);
        View root = a.getWindow().getDecorView();
        if (root != null) {
            root.setBackgroundColor(BG);
            // Only the decor view's tree is recoloured; unlike tintBars, this does not set
            // backgrounds on the toolbar or chat header views.
            styleViewTree(root);
        }
    }

    /** Same as {@link #apply(Activity)}. */
    public static void applyDark(Activity a) {
        // Delegates unchanged, so the palette still comes from the stored theme, whichever one it
        // is.
        apply(a);
    }

    /** Recolours a view and its children with the current palette. */
    public static void styleViewTree(View v) {
        // Order of checks matters: EditText and Button both extend TextView, so they must be
        // tested before the generic TextView branch or they would be styled as plain text.
        if (v instanceof EditText) {
            EditText et = (EditText) v;
            et.setTextColor(TEXT);
            et.setHintTextColor(MUTED);
        } else if (v instanceof Button) {
            Button b = (Button) v;
            b.setTextColor(BUTTON_TEXT);
            // A new drawable per button replaces any existing background. Clearing the tint list
            // stops a theme tint from recolouring the flat BUTTON_BG fill.
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(BUTTON_BG);
            // Radius is in raw pixels and is not scaled by screen density.
            bg.setCornerRadius(14f);
            b.setBackground(bg);
            b.setBackgroundTintList(null);
        } else if (v instanceof TextView) {
            // Text under the account header, a Toolbar or a RecyclerView keeps its own colour.
            boolean inAccountHeader = false;
            // Each of the three walks climbs from the parent upward and stops at the first parent
            // that is not a View, which ends the walk at the top of the window's tree.
            View p = (v.getParent() instanceof View) ? (View) v.getParent() : null;
            while (p != null) {
                // Only an ancestor whose tag equals the string "txat_account_header" counts; tags
                // of any other value or type are ignored.
                if ("txat_account_header".equals(p.getTag())) { inAccountHeader = true; break; }
                p = (p.getParent() instanceof View) ? (View) p.getParent() : null;
            }
            View toolbar = null;
            p = (v.getParent() instanceof View) ? (View) v.getParent() : null;
            while (p != null) {
                if (p instanceof Toolbar) { toolbar = p; break; }
                p = (p.getParent() instanceof View) ? (View) p.getParent() : null;
            }
            View recyclerView = null;
            p = (v.getParent() instanceof View) ? (View) v.getParent() : null;
            while (p != null) {
                if (p instanceof RecyclerView) { recyclerView = p; break; }
                p = (p.getParent() instanceof View) ? (View) p.getParent() : null;
            }
            // A TextView is recoloured only when none of the three ancestor kinds was found. A
            // title inside a Toolbar keeps its colour, while a label in a plain layout gets TEXT.
            if (!inAccountHeader && toolbar == null && recyclerView == null) ((TextView) v).setTextColor(TEXT);
        }
        // Runs after the type branches, so children of every ViewGroup are visited whether or not
        // the group itself was recoloured. The walk is depth-first recursion, one level per level
        // of the tree.
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) styleViewTree(vg.getChildAt(i));
        }
    }

    /** Re-themes the bars, the known header views and the view tree from the current update state. */
    public static void tintBars(Activity a) {
        // Returns quietly on a null activity, like apply.
        if (a == null) return;
        applyThemePalette(getTheme(a));
        // Same reload-then-override order as apply, so HEADER does not keep a bar colour from an
        // earlier call.
        HEADER = currentBarColor(a);
        a.getWindow().setStatusBarColor(HEADER);
        a.getWindow().setNavigationBarColor(HEADER);
        // Each header view is optional; ids absent from the current layout return null and are
        // skipped, so one method serves several screens.
        View tb = a.findViewById(R.id.toolbar);
        if (tb != null) tb.setBackgroundColor(HEADER);
        View cp = a.findViewById(R.id.llChatHeader);
        if (cp != null) cp.setBackgroundColor(HEADER);
        View tp = a.findViewById(R.id.tvChatPeer);
        if (tp != null) tp.setBackgroundColor(HEADER);
        View comp = a.findViewById(R.id.llComposer);
        if (comp != null) comp.setBackgroundColor(HEADER);
        // First badge pass sets its text, colours, visibility and tap handler before the tree
        // walk.
        applyToolbarBadge(a);
        View root = a.getWindow().getDecorView();
        if (root != null) {
            root.setBackgroundColor(BG);
            styleViewTree(root);
        }
        // Runs again because styleViewTree may have reset the badge's text to TEXT as ordinary
        // text; this call restores the badge colours.
        applyToolbarBadge(a);
    }

    /**
     * Shows the {@code txatUpdateBadge} toolbar pill (if present) coloured by the
     * update state and wires a tap on it; hides it when there is no update.
     */
    public static void applyToolbarBadge(Activity a) {
        // A null result also fails the instanceof check, so screens without the badge return here.
        View v = a.findViewById(R.id.txatUpdateBadge);
        if (!(v instanceof TextView)) return;
        TextView tv = (TextView) v;
        int state = ContactSyncNotifier.getUpdateState(a);
        // Any state other than 1, 2 or 3 hides the badge and removes its listener, so no tap
        // handler stays attached after the state clears.
        if (state != 1 && state != 2 && state != 3) {
            tv.setVisibility(View.GONE);
            tv.setOnClickListener(null);
            return;
        }

        String text;
        int badgeColor;
        // Same mapping as currentBarColor: 2 is required, 3 is test, and the remaining case, 1, is
        // available.
        if (state == 2) {
            text = a.getString(R.string.update_badge_required);
            badgeColor = BAR_REQUIRED;
        } else if (state == 3) {
            text = a.getString(R.string.update_badge_test);
            badgeColor = BAR_TEST;
        } else {
            text = a.getString(R.string.update_badge_available);
            badgeColor = BAR_UPDATE;
        }
        tv.setText(text);

        // Sizes scale with screen density. At density 2.0 the radius is 24 px and the stroke 2 px;
        // at 1.5 the stroke truncates to 1 px.
        float d = a.getResources().getDisplayMetrics().density;
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(12f * d);
        bg.setStroke((int) (1f * d), badgeColor);
        tv.setBackground(bg);
        tv.setTextColor(badgeColor);
        tv.setVisibility(View.VISIBLE);
        // A new listener is created on every call and replaces the previous one.
        tv.setOnClickListener(new ActionClickListener(a, (byte) 2));
    }

    /**
     * Reloads the palette from the dialog's own context, then paints the window and the standard
     * buttons. Buttons and list rows that do not exist yet are skipped by the null checks and the
     * child loop, so calling this too early styles only the window.
     */
    public static void styleDialog(Dialog d) {
        if (d == null) return;
        applyThemePalette(getTheme(d.getContext()));
        if (d.getWindow() != null) {
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(SURFACE);
            // Raw pixel radius, like the buttons in styleViewTree.
            bg.setCornerRadius(18f);
            d.getWindow().setBackgroundDrawable(bg);
        }
        if (d instanceof android.app.AlertDialog) {
            android.app.AlertDialog ad = (android.app.AlertDialog) d;
            android.widget.Button pos = ad.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
            android.widget.Button neg = ad.getButton(android.app.AlertDialog.BUTTON_NEGATIVE);
            android.widget.Button neu = ad.getButton(android.app.AlertDialog.BUTTON_NEUTRAL);
            if (pos != null) pos.setTextColor(BUTTON_PRIMARY);
            // The negative button gets the muted colour; the positive and neutral buttons get the
            // primary one.
            if (neg != null) neg.setTextColor(MUTED);
            if (neu != null) neu.setTextColor(BUTTON_PRIMARY);
            android.widget.ListView lv = ad.getListView();
            if (lv != null) {
                lv.setBackgroundColor(SURFACE);
                lv.setDivider(null);
                // Only rows currently attached as children are recoloured; rows the list creates
                // later, for example while scrolling, keep their own text colour.
                for (int i = 0; i < lv.getChildCount(); i++) {
                    View row = lv.getChildAt(i);
                    if (row instanceof TextView) ((TextView) row).setTextColor(TEXT);
                }
            }
        }
    }

    /**
     * Formats a message timestamp: {@code HH:mm} for today,
     * {@code dd/MM/yy HH:mm} otherwise.
     */
    public static String formatMessageTime(long whenMs) {
        // Both calendars use the device's default time zone, so "today" means the local calendar
        // day.
        java.util.Calendar then = java.util.Calendar.getInstance();
        then.setTimeInMillis(whenMs);
        java.util.Calendar now = java.util.Calendar.getInstance();
        // The year is compared as well, so the same day of the year in a different year is not
        // treated as today.
        boolean sameDay = then.get(java.util.Calendar.YEAR) == now.get(java.util.Calendar.YEAR)
                && then.get(java.util.Calendar.DAY_OF_YEAR) == now.get(java.util.Calendar.DAY_OF_YEAR);
        // HH is the 24-hour clock. A timestamp from earlier today prints as hours and minutes
        // only, while one from yesterday adds day, month and two-digit year.
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(
                sameDay ? "HH:mm" : "dd/MM/yy HH:mm", java.util.Locale.getDefault());
        return sdf.format(new java.util.Date(whenMs));
    }

    /** "v&lt;versionName&gt; (&lt;versionCode&gt;)" from the installed package, or "" if it is not found. */
    public static String getVersionLabel(Context c) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            // For example, versionName "2.1" with versionCode 14 yields "v2.1 (14)".
            return "v" + pi.versionName + " (" + pi.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            // Returns empty text rather than null, so setVersionFooter can concatenate the result
            // directly.
            return "";
        }
    }

    /** Shows the app version; in the test state it is marked TEST and highlighted. */
    public static void setVersionFooter(TextView v) {
        Context c = v.getContext();
        String base = getVersionLabel(c);
        // Only state 3 marks the footer; states 1 and 2 show the plain label.
        boolean test = ContactSyncNotifier.getUpdateState(c) == 3;
        // Appends a middle dot and TEST, giving for example "v2.1 (14) · TEST".
        v.setText(test ? (base + " \u00b7 TEST") : base);
        if (test) {
            float d = c.getResources().getDisplayMetrics().density;
            v.setBackgroundColor(BAR_TEST);
            v.setTextColor(Color.WHITE);
            // Padding is 6 dp sideways and 2 dp vertically, rounded; at density 3.0 that is 18 px
            // and 6 px.
            v.setPadding(Math.round(6 * d), Math.round(2 * d),
                    Math.round(6 * d), Math.round(2 * d));
        } else {
            // Every property set in the test branch is reset here, so a view reused after the
            // state leaves 3 loses the highlight.
            v.setBackgroundColor(Color.TRANSPARENT);
            // Takes the txat_muted colour resource rather than the MUTED field set by
            // applyThemePalette.
            v.setTextColor(c.getResources().getColor(R.color.txat_muted));
            v.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Removes every key in the file, so getTheme then returns THEME_DEFAULT. The static colour
     * fields keep their current values until a later call reloads the palette.
     */
    public static void clear(Context c) { c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply(); }
}
