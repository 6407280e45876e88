package com.rentetor.apozept;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.rentetor.apozept.Activities.Phone;
import com.rentetor.apozept.Activities.TutorialActivityLinda;

import org.robolectric.RuntimeEnvironment;

import java.time.DayOfWeek;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.function.BooleanSupplier;

/** What a user does on the way to a pharmacy, for the pharmacy tests (taps and scans as in Phone). */
public class PharmacyUser {

    /** The app started on a new phone, logged in, the tutorial tapped through: the search screen. */
    public static Activity startNew() throws Exception {
        Activity a = follow(Phone.home());
        while (a instanceof TutorialActivityLinda) {
            a = follow(Phone.tap(a, "Weiter"));
        }
        return a;
    }

    /** From the search screen: types the pharmacy's code, accepts its terms; gives the screen then shown. */
    public static Activity choose(Activity search, String code) throws Exception {
        return accept(enterCode(Phone.tap(Phone.tap(search, "QR-Code scannen"), "Code eingeben"), code));
    }

    public static Activity enterCode(Activity entry, String code) throws Exception {
        type(entry, R.id.editText, code).onEditorAction(EditorInfo.IME_ACTION_DONE);
        return next(entry);
    }

    public static Activity accept(Activity terms) throws Exception {
        agree(terms);
        return next(terms);
    }

    /** Reads and accepts the terms of use and the consent declaration, then taps "Weiter". */
    public static void agree(Activity terms) throws Exception {
        for (int document : new int[] {R.id.termsOfUseButton, R.id.agreementButton}) {
            Phone.tap(click(terms, document), "Akzeptieren");
            NewUser.back(terms);
        }
        terms.findViewById(R.id.continueButton).performClick();
    }

    public static EditText type(Activity a, int id, String text) {
        EditText field = a.findViewById(id);
        field.setText(text);
        return field;
    }

    public static Activity click(Activity a, int id) throws Exception {
        a.findViewById(id).performClick();
        return AppHost.follow(a);
    }

    /** Waits until the app asks for another screen and starts it (and what that asks for). */
    public static Activity next(Activity a) throws Exception {
        await(NewUser::asked);
        return follow(a);
    }

    /** Starts the screens the app asks for, and those these ask for in turn; gives the last one. */
    public static Activity follow(Activity a) throws Exception {
        while (NewUser.asked()) {
            a = AppHost.follow(a);
        }
        return a;
    }

    /** Starts what the app asks for until this screen shows; gives it. */
    public static Activity until(Class<? extends Activity> screen) throws Exception {
        Activity[] shown = {null};
        await(() -> {
            Intent asked;
            while (!screen.isInstance(shown[0]) && (asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                try {
                    if (asked.getComponent() != null) shown[0] = AppHost.start(asked);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
            return screen.isInstance(shown[0]);
        });
        return shown[0];
    }

    public static void await(BooleanSupplier condition) throws Exception {
        assertTrue(AppHost.idleUntil(condition, 20000));
    }

    /** Makes the clock the app goes by (server time) read the next such day and hour in Berlin. */
    public static void clock(DayOfWeek day, int hour) {
        ZonedDateTime at = ZonedDateTime.now(ZoneId.of("Europe/Berlin")).with(TemporalAdjusters.next(day)).withHour(hour).withMinute(0);
        Static.mainController.timeDiffToServer = at.toInstant().toEpochMilli() - System.currentTimeMillis();
    }
}
