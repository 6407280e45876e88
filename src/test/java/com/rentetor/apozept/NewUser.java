package com.rentetor.apozept;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.rentetor.apozept.Controllers.Connection.AppProcess;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** What a new user does on the first start, for the start, home screen, profile, prompt and connection tests. */
public class NewUser {

    /** The first start from the launcher, logged in at stubs/server; gives the screen on top (the tutorial). */
    public static Activity start() throws Exception {
        StubServerProcess.start();
        AppProcess.restart();
        Activity main = AppHost.launch();
        await(AppProcess::loggedIn);
        return follow(main);
    }

    /** Opens a link to a pharmacy (de.adg.linda://pid=...), which the running MainActivity gets; gives the terms screen. */
    public static Activity link(String idf) throws Exception {
        Static.mainActivity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("de.adg.linda://pid=" + idf + "&kid=1")));
        return next(Static.actualActivity);
    }

    /** Accepts both documents of the terms screen and goes on; gives the screen then shown. */
    public static Activity accept(Activity terms) throws Exception {
        for (int document : new int[] {R.id.termsOfUseButton, R.id.agreementButton}) {
            terms.findViewById(document).performClick();
            click(AppHost.follow(terms), "Akzeptieren");
            back(terms);
        }
        terms.findViewById(R.id.continueButton).performClick();
        return next(terms);
    }

    /** A first start with this pharmacy chosen and a name given; gives the screen shown next (LINDA's messages prompt). */
    public static Activity named(String idf) throws Exception {
        start();
        Activity profile = accept(link(idf));
        ((TextView) profile.findViewById(R.id.userNameEditText)).setText("Erika Muster");
        click(profile, "Weiter");
        return next(back(Static.mainActivity));
    }

    /** As named, with LINDA's messages declined: the home screen. */
    public static Activity home(String idf) throws Exception {
        click(named(idf), "Nein, danke");
        return back(Static.mainActivity);
    }

    /** Sends a text order from the new-order screen; gives the screen shown once it is sent (the open orders). */
    public static Activity order(Activity newOrder, String text) throws Exception {
        Activity enter = tap(newOrder, "Text eingeben");
        ((TextView) enter.findViewById(R.id.editText)).setText(text);
        Activity confirm = tap(tap(enter, "Speichern"), "Weiter");
        click(confirm, "Vorbestellung absenden");
        return next(confirm);
    }

    /** Clicks the view showing exactly this text, or the clickable view around it. */
    public static void click(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View v = null;
        for (View candidate : found) {
            if (candidate instanceof TextView && ((TextView) candidate).getText().toString().equals(text)) {
                v = candidate;
            }
        }
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    /** Clicks as click does; gives the screen then started. */
    public static Activity tap(Activity a, String text) throws Exception {
        click(a, text);
        return follow(a);
    }

    /**
     * Starts the screens the app asked for in the order it asked (the last on top); MainActivity
     * (launchMode singleTask) gets its intent in the running instance, as on a phone. Gives the top one.
     */
    public static Activity follow(Activity current) throws Exception {
        ArrayList<Intent> asked = new ArrayList<>();
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            asked.add(0, next);
        }
        for (Intent next : asked) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(MainActivity.class.getName())) {
                Static.mainActivity.onNewIntent(next);
                current = back(Static.mainActivity);
            } else if (next.getComponent() != null) {
                current = AppHost.start(next);
            }
        }
        return asked.isEmpty() ? current : follow(current);
    }

    /** The user leaves the app: the system tells the app and its screens that its UI is hidden. */
    public static void leave() {
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        Static.mainActivity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
    }

    /** The system resumes a screen when the one above it has closed. */
    public static <T extends Activity> T back(T a) {
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
        return a;
    }

    public static boolean asked() {
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
    }

    /** Waits until the app asks for another screen and starts it. */
    public static Activity next(Activity a) throws Exception {
        await(NewUser::asked);
        return follow(a);
    }

    public static void await(BooleanSupplier condition) throws Exception {
        assertTrue(AppHost.idleUntil(condition, 15000));
    }
}
