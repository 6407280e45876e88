package com.rentetor.apozept;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.rentetor.apozept.Activities.TutorialActivityLinda;
import com.rentetor.apozept.Controllers.Connection.AppProcess;

import java.util.function.BooleanSupplier;

/** What a new user does on the way to a pharmacy, for the pharmacy tests. */
public class PharmacyUser {

    /** Starts the app as on a new phone and taps through the tutorial: the search screen shows. */
    public static Activity startNew() throws Exception {
        StubServerProcess.start();
        AppProcess.restart();
        Activity a = AppHost.launch();
        await(AppProcess::loggedIn);
        a = AppHost.follow(a);
        while (a instanceof TutorialActivityLinda) {
            a = tap(a, "Weiter");
        }
        return a;
    }

    public static void await(BooleanSupplier condition) throws Exception {
        assertTrue(AppHost.idleUntil(condition, 10000));
    }

    /** Taps the view showing this text (or this view id) and starts what the app asks for. */
    public static Activity tap(Activity a, Object textOrId) throws Exception {
        View v = textOrId instanceof Integer ? a.findViewById((Integer) textOrId) : find(a.getWindow().getDecorView(), (String) textOrId);
        assertTrue("no view " + textOrId, v != null && v.performClick());
        return AppHost.follow(a);
    }

    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Types into the field and presses the keyboard's action key. */
    public static void type(Activity a, int id, String text, int action) {
        EditText field = a.findViewById(id);
        field.setText(text);
        if (action != EditorInfo.IME_ACTION_NONE) field.onEditorAction(action);
    }

    /** The screen below comes to the front again after the one above it closed. */
    public static Activity back(Activity below) {
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(below);
        return below;
    }
}
