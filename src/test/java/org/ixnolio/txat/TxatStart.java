/*
 * Brings the app up under Robolectric as a runnable walk-through and reports each screen it
 * reaches. start builds LoginActivity through its full lifecycle and hands it to show, which
 * prints the visible texts through print and texts and then draws the decor view into a PNG. When
 * an email is given, start answers the Google sign-in with GoogleSignInService.answer and delivers
 * the result. It then waits with settle for the login worker and builds ContactsActivity from the
 * intent the login screen launched.
 */
package org.ixnolio.txat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.GoogleSignInService;

/**
 * The README's start command, not a test (its name keeps it out of `mvn test`): the chat server
 * stand-in in this JVM, LoginActivity launched as the launcher would, and with -Dtxat.email the
 * Google sign-in answered for that account and the contacts screen it opens. Prints what each screen
 * shows and saves its PNG under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TxatStart {

    @Test
    public void start() throws Exception {
        // The server address printed next is read after TestEnv.start has prepared the
        // environment; an unset property would print as "null".
        TestEnv.start();
        System.out.println("== server stand-in on " + System.getProperty(unnamed.AppHelpers.LOCAL_BASE_PROPERTY));
        String email = System.getProperty("txat.email", "").trim();
        // setup() runs create, start, resume and makes the window visible, so the decor view is
        // laid out and has a size for show to draw.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        show(login, "login");
        if (email.isEmpty()) return;

        // getNextStartedActivity pops the intent from the shadow's queue, so the later call on the
        // same activity sees only what was started after this one.
        login.findViewById(R.id.btnGoogleSignIn).performClick();
        Intent signIn = shadowOf(login).getNextStartedActivity();
        // A null answer means the started intent was not one GoogleSignInService could answer;
        // signIn itself is null if the click started nothing.
        Intent answer = GoogleSignInService.answer(login, signIn, email);
        if (answer == null) throw new IllegalStateException("no Google sign-in started: " + signIn);
        // receiveResult matches the intent to the request code the activity used, so
        // onActivityResult sees it as the sign-in's reply.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, answer);
        // Work triggered by the result may continue on login.executor and on the main looper, and
        // both must drain before the launched intent is read.
        settle(login.executor);
        Intent next = shadowOf(login).getNextStartedActivity();
        // The null check comes first so that a missing launch produces the message instead of a
        // NullPointerException from getComponent.
        if (next == null || !ContactsActivity.class.getName().equals(next.getComponent().getClassName())) {
            throw new IllegalStateException("sign-in did not open contacts: " + next);
        }
        // Building from next gives the contacts screen the same extras that the login screen put
        // on its intent.
        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class, next).setup().get();
        settle(contacts.executor);
        show(contacts, "contacts");
    }

    /** Runs the main looper and the screen's worker until neither has anything left to do. */
    static void settle(ExecutorService executor) throws Exception {
        // Each pass idles the main looper and then waits for an empty task on the worker. If that
        // work posted more to the main looper, isIdle is false and another pass follows. After 50
        // passes the method returns without error. A worker stuck past 30 seconds throws
        // TimeoutException out of get.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
            if (shadowOf(Looper.getMainLooper()).isIdle()) return;
        }
    }

    /**
     * The bitmap takes the decor view's current size, so the activity must already be laid out: a
     * zero width or height makes createBitmap throw.
     */
    static void show(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        System.out.println("== screen " + name + " (" + activity.getClass().getSimpleName() + "), title: " + activity.getTitle());
        print(decor);
        // With no txat.build property the file lands at target/screens/<name>.png; the result of
        // mkdirs is ignored, and an existing folder is fine.
        File dir = new File(System.getProperty("txat.build", "target"), "screens");
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + png);
    }

    /**
     * A hidden view skips its whole subtree. RecyclerView is tested before ViewGroup because it is
     * one. Its count comes from the adapter, but rows come only from attached children, so "list:
     * 40 rows" may be followed by fewer row lines. Buttons and edit fields are TextViews and print
     * their text.
     */
    static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            System.out.println("   list: " + list.getAdapter().getItemCount() + " rows");
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("   row: " + texts(list.getChildAt(i), new StringBuilder()));
            }
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) System.out.println("   text: " + text);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * texts joins every shown, non-empty TextView under a row in tree order with " | ", for
     * example "Ana | hola". Unlike print, it checks isShown only on the TextViews themselves.
     */
    static StringBuilder texts(View view, StringBuilder into) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.isShown()) {
            into.append(into.length() > 0 ? " | " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
        }
        return into;
    }
}
