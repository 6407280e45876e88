/*
 * Starts the app as if a given version were installed and checks the update screen it reaches
 * after login. At 2.9 the screen has no later button, ignores back and opens the store's market
 * URI. At 3.1 "Später" closes it; after a move to the background, a disconnect and a new login,
 * the main activity leads to TutorialActivityLinda instead.
 */
package com.rentetor.apozept;

import static com.rentetor.apozept.NewUser.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;

import com.rentetor.apozept.Activities.TutorialActivityLinda;
import com.rentetor.apozept.Activities.UpdateActivity;
import com.rentetor.apozept.Controllers.Connection.AppProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** stubs/server answers the login with the versions of data.json: current 3.15, least 3.0. */
@RunWith(RobolectricTestRunner.class)
public class UpdatePromptTest {

    @Test
    public void versionBelowTheLeastOneMustBeUpdated() throws Exception {
        // 2.9 is below the least version 3.0, so the screen gives no way past it.
        Activity update = startAsVersion("2.9");
        assertEquals(View.GONE, update.findViewById(R.id.laterButton).getVisibility());
        update.onBackPressed();
        assertFalse(update.isFinishing());
        click(update, "Aktualisieren");
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + Static.customizeController.updateId, store.getDataString());
    }

    @Test
    public void versionBelowTheCurrentOneIsOfferedOnceADay() throws Exception {
        // 3.1 is at least 3.0 but below 3.15, so the prompt may be put off.
        Activity update = startAsVersion("3.1");
        click(update, "Später");
        assertTrue(update.isFinishing());

        leave();
        Static.connectionController.disconnect(); // what the disconnect timer does after 120 s in the background
        await(() -> !AppProcess.loggedIn());
        back(Static.mainActivity);
        await(AppProcess::loggedIn);
        // Idles 1.5 s with no condition, giving the app time to start a screen after the new login
        // before it is followed.
        AppHost.idleUntil(() -> false, 1500);
        assertEquals(TutorialActivityLinda.class, follow(Static.mainActivity).getClass());
    }

    /** The app installed in this version starts; gives the update screen shown after the login. */
    static Activity startAsVersion(String versionName) throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the phone's clock: Robolectric's starts in 1970
        // Sets the versionName that Robolectric's package manager reports for this app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = versionName;
        Activity shown = start();
        await(() -> shown instanceof UpdateActivity || asked());
        Activity update = follow(shown);
        assertEquals(UpdateActivity.class, update.getClass());
        return update;
    }
}
