/*
 * Checks the rate prompt through the app's own screens. After one order, the next tap on "Neue
 * Vorbestellung" opens RateActivity instead of NewOrderActivity. "Später" closes it, and the tap
 * after that reaches the order screen again. RateActivity started directly sends "Jetzt bewerten"
 * to the store's market URI for customizeController.updateId, and "Nicht bewerten" sets
 * profileController.showRateInOrder to -1.
 */
package com.rentetor.apozept;

import static com.rentetor.apozept.NewUser.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.rentetor.apozept.Activities.NewOrderActivity;
import com.rentetor.apozept.Activities.RateActivity;
import com.rentetor.apozept.Controllers.Connection.AppProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RatePromptTest {

    @Test
    public void ratePromptShowsOnTheOrderCountItNamesAndLaterPutsItOff() throws Exception {
        Activity home = home("LND102");
        Activity newOrder = tap(home, "Neue Vorbestellung");
        assertEquals(NewOrderActivity.class, newOrder.getClass());
        order(newOrder, "Bitte eine Packung Nasenspray");

        Activity rate = tap(back(home), "Neue Vorbestellung");
        assertEquals(RateActivity.class, rate.getClass());
        click(rate, "Später");
        assertTrue(rate.isFinishing());
        // The prompt does not return on the very next tap.
        assertEquals(NewOrderActivity.class, tap(back(home), "Neue Vorbestellung").getClass());

        // A restart and a new launch make the check read showRateInOrder as the freshly started
        // app holds it.
        AppProcess.restart();
        AppHost.launch();
        assertEquals(4, (int) Static.profileController.showRateInOrder);
    }

    @Test
    public void rateOpensTheStoreAndNeverStopsThePrompt() throws Exception {
        start();
        Activity rate = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), RateActivity.class));
        click(rate, "Jetzt bewerten");
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + Static.customizeController.updateId, store.getDataString());
        assertTrue(rate.isFinishing());
        // Rating leaves the count at 4, the same value the first test reads after "Später"; only
        // declining below turns it to -1.
        assertEquals(4, (int) Static.profileController.showRateInOrder);

        rate = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), RateActivity.class));
        click(rate, "Nicht bewerten");
        assertTrue(rate.isFinishing());
        assertEquals(-1, (int) Static.profileController.showRateInOrder);
    }
}
