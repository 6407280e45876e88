/*
 * Robolectric test that starts info screens by explicit intent, checks that each one is declared,
 * and checks that its button or a back press finishes it. The scanned-pharmacy screen first needs
 * a pharmacy in Static.pharmacyController, so the test fetches LND101 through the connection
 * controller and waits for the callback before starting that screen. start is the helper that
 * resolves and launches every screen here.
 */
package com.rentetor.apozept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.rentetor.apozept.Activities.DeliveryServiceInfoActivity;
import com.rentetor.apozept.Activities.PayPalMeStartupInfoActivity;
import com.rentetor.apozept.Activities.Phone;
import com.rentetor.apozept.Activities.ProductSearchInfoActivity;
import com.rentetor.apozept.Activities.RepeatOrderStartUpActivity;
import com.rentetor.apozept.Activities.ScannedPharmacyActivity;
import com.rentetor.apozept.Activities.TermsOfUse;
import com.rentetor.apozept.Controllers.Connection.CCPharmacyInfoCallback;
import com.rentetor.apozept.Controllers.Pharmacy.PharmacyInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Screens that nothing in the app starts: declared, they open by intent, and close again. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    @Test
    public void screensOpenByIntentAndTheirButtonClosesThem() throws Exception {
        Phone.homeScreen();
        // Each row pairs a screen class with the label of the button expected to close it; the
        // loop casts both back from Object.
        Object[][] screens = {
                {DeliveryServiceInfoActivity.class, "OK"}, {PayPalMeStartupInfoActivity.class, "Weiter"},
                {ProductSearchInfoActivity.class, "Verstanden"}, {RepeatOrderStartUpActivity.class, "Verstanden"}};
        for (Object[] screen : screens) {
            Activity activity = start((Class<?>) screen[0]);
            Phone.press(activity, (String) screen[1]);
            // The simple class name is the failure message, so a failing row names its screen.
            assertTrue(activity.getClass().getSimpleName(), activity.isFinishing());
        }
        Activity terms = start(TermsOfUse.class);
        terms.onBackPressed();
        assertTrue(terms.isFinishing());

        // what the pharmacy scan leaves for this screen: the scanned pharmacy's info
        Static.connectionController.getPharmacyInfo("LND101", new CCPharmacyInfoCallback() {
            @Override
            public void onCallback(Integer code, PharmacyInfo pharmacy) {
                Static.pharmacyController.scannedPharmacyInfo = pharmacy;
            }
        });
        // The screen is started only once the field is set; idleUntil allows up to 10000 ms, and
        // if the callback hands over a null pharmacy the field stays null and the wait fails.
        assertTrue(AppHost.idleUntil(() -> Static.pharmacyController.scannedPharmacyInfo != null, 10000));
        Activity scanned = start(ScannedPharmacyActivity.class);
        assertEquals("Linden-Apotheke am Markt", ((TextView) scanned.findViewById(R.id.pharmacyNameTextView)).getText().toString());
        Phone.press(scanned, "Nein");
        assertTrue(scanned.isFinishing());
    }

    static Activity start(Class<?> screen) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        // resolveActivity returns null when no declared activity matches the explicit intent, so
        // this fails with a message naming the screen before AppHost.start is tried.
        assertNotNull(screen.getSimpleName() + " is declared", intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
        return AppHost.start(intent);
    }
}
