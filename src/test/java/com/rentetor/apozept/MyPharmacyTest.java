/*
 * Robolectric tests, driven by the PharmacyUser helpers, for the user's own pharmacy: the
 * my-pharmacy screen with its details, opening hours, map and outgoing intents, the screens shown
 * at login after the pharmacy lost payback or was deleted, and the consent list with revoking. Two
 * tests change data with StubServerProcess.pharmacy and put the old values back in finally, so
 * other tests see them unchanged. The screen is read through the text helper, and opened checks
 * each intent the app hands to the phone.
 */
package com.rentetor.apozept;

import static com.rentetor.apozept.PharmacyUser.*;
import static com.rentetor.apozept.StubServerProcess.pharmacy;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.rentetor.apozept.Activities.DeliveryServiceActivity;
import com.rentetor.apozept.Activities.PayPalMeInfoActivity;
import com.rentetor.apozept.Activities.PharmacyDeletedActivity;
import com.rentetor.apozept.Activities.PharmacyPaybackChangedActivity;
import com.rentetor.apozept.Activities.Phone;
import com.rentetor.apozept.Activities.SelectPharmacyActivity;
import com.rentetor.apozept.Controllers.Files.FileController;
import com.rentetor.apozept.Views.PharmacyNameView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.time.DayOfWeek;

@RunWith(RobolectricTestRunner.class)
public class MyPharmacyTest {

    @Test
    public void myPharmacyShowsItsPartsOpensWhatTheyOfferAndRefreshesFromTheServer() throws Exception {
        choose(startNew(), "LND101");
        clock(DayOfWeek.WEDNESDAY, 10);
        // The phone number is changed before the screen opens; the wait below for this new number
        // is what shows the screen refreshed from the server, and finally restores the old one.
        pharmacy("set", "pharmacyId", "1", "phone", "06692 55599");
        try {
            // a logo the phone can't read as a picture is left out
            FileController.saveFile("cached_banner_green.png", "<svg/>".getBytes());
            // With invalid image data disallowed, Robolectric's BitmapFactory returns null for
            // bytes that are not a real picture, so the cached SVG text cannot be read as a
            // bitmap.
            ShadowBitmapFactory.setAllowInvalidImageData(false);
            Activity my = click(Static.mainActivity, R.id.imageTextTileMyPharmacy);
            await(() -> "06692 55599".equals(text(my, R.id.phoneTextView)));
            assertEquals("06692 55599", Static.orderController.lastPharmacy.phone);

            assertEquals("Linden-Apotheke am Markt", text(my, R.id.pharmacyNameTextView));
            assertEquals("Inhaber: Anna Berger", text(my, R.id.ownerTextView));
            assertEquals("Marktplatz 3\n35279 Neustadt", text(my, R.id.addressTextView));
            // This expectation depends on the clock call above, made before the screen opens.
            assertEquals("geöffnet", text(my, R.id.openingStatus));
            TableLayout hours = my.findViewById(R.id.openingTimesTable);
            // Two rows: the weekdays share one row whose hours cell joins two ranges with a
            // newline, and Saturday gets its own.
            assertEquals(2, hours.getChildCount());
            assertEquals("Mo, Di, Mi, Do, Fr", ((TextView) ((TableRow) hours.getChildAt(0)).getChildAt(0)).getText().toString());
            assertEquals("08:00-13:00\n14:00-18:30", ((TextView) ((TableRow) hours.getChildAt(0)).getChildAt(1)).getText().toString());
            assertEquals("Sa", ((TextView) ((TableRow) hours.getChildAt(1)).getChildAt(0)).getText().toString());

            // A one-element array, because the lambda may only assign through an effectively final
            // local.
            GoogleMap[] map = {null};
            ((MapFragment) my.getFragmentManager().findFragmentById(R.id.mapFragment)).getMapAsync(m -> map[0] = m);
            await(() -> map[0] != null);
            assertEquals("Linden-Apotheke am Markt", map[0].markers.get(map[0].markers.size() - 1).title);
            // A delta of 0 requires the camera target to match these coordinates exactly.
            assertEquals(50.8508, map[0].cameraTarget.latitude, 0);
            assertEquals(9.1166, map[0].cameraTarget.longitude, 0);

            // Each opened call takes the next queued intent, so every check must follow its own
            // tap in this order.
            assertEquals("tel:06692 55599", opened(my, R.id.phoneView, Intent.ACTION_DIAL).getDataString());
            Intent mail = opened(my, R.id.mailView, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertArrayEquals(new String[] {"info@linden-apotheke.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
            assertEquals("https://linden-apotheke.example", opened(my, R.id.homepageView, Intent.ACTION_VIEW).getDataString());
            // A maps activity with a VIEW filter for the geo scheme is added to the shadow package
            // manager, so a geo: intent has an activity to resolve to before the address view is
            // tapped.
            ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
            shadowOf(my.getPackageManager()).addActivityIfNotPresent(maps);
            IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
            geo.addCategory(Intent.CATEGORY_DEFAULT);
            geo.addDataScheme("geo");
            shadowOf(my.getPackageManager()).addIntentFilterForActivity(maps, geo);
            // The name in the query has its spaces encoded as %20, and the coordinates equal the
            // map's camera target.
            assertEquals("geo:0,0?q=50.8508,9.1166(Linden-Apotheke%20am%20Markt)", opened(my, R.id.addressView, Intent.ACTION_VIEW).getDataString());

            assertEquals(View.VISIBLE, my.findViewById(R.id.paybackView).getVisibility());
            assertEquals(PayPalMeInfoActivity.class, click(my, R.id.paypalMeView).getClass());
            Activity delivery = click(my, R.id.deliveryServiceView);
            assertEquals(DeliveryServiceActivity.class, delivery.getClass());
            assertEquals("35279, 35287, 35274", text(delivery, R.id.zipCodesTextView));
            // Built directly with only the onlyInfo extra, the delivery screen is expected to show
            // no zip codes.
            Activity noZipCodes = Robolectric.buildActivity(DeliveryServiceActivity.class, new Intent().putExtra("onlyInfo", true)).setup().get();
            assertEquals("", text(noZipCodes, R.id.zipCodesTextView));
        } finally {
            pharmacy("set", "pharmacyId", "1", "phone", "06692 55501");
        }
    }

    @Test
    public void atLoginAPharmacyWhosePaybackWasSwitchedOffAndThenOneThatWasDeletedAreShown() throws Exception {
        choose(startNew(), "LND102");
        try {
            // Payback is switched off for pharmacy 2; going home again makes the app reload it,
            // and the screen is awaited only after lastPharmacy shows the change.
            pharmacy("set", "pharmacyId", "2", "payback", "0");
            Phone.home();
            await(() -> Static.orderController.lastPharmacy.payback == 0);
            assertFalse(until(PharmacyPaybackChangedActivity.class).getIntent().getBooleanExtra("hasPayback", true));

            // Deleted is set while payback is still 0, so this second login shows the deleted
            // screen after the payback one.
            pharmacy("set", "pharmacyId", "2", "deleted", "1");
            Phone.home();
            await(() -> Static.orderController.lastPharmacy.deleted == 1);
            Activity deleted = until(PharmacyDeletedActivity.class);
            assertEquals("Linden-Apotheke Filiale Marburg", text(deleted, R.id.pharmacyTextView));
            assertEquals(SelectPharmacyActivity.class, Phone.tap(deleted, "Neue Apotheke wählen").getClass());
        } finally {
            pharmacy("set", "pharmacyId", "2", "payback", "1", "deleted", "0");
        }
    }

    @Test
    public void consentsListThePharmaciesTheServerHasAcceptedAndARevokedOneGoes() throws Exception {
        choose(startNew(), "LND101");
        // as after an update from an app that kept no consents: they are loaded from the server once
        Static.profileController.loadConsentsOnceFromServer = true;
        // The wait below treats the flag turning false as the sign that the one-time load from the
        // server has run.
        Static.profileController.saveOwnProfile();
        Phone.home();
        await(() -> !Static.profileController.loadConsentsOnceFromServer);

        Activity consents = Phone.tap(Phone.tap(Static.mainActivity, "Hilfe & Info"), "Einwilligungen");
        LinearLayout rows = consents.findViewById(R.id.scrollViewLayout);
        // Exactly one pharmacy has an accepted consent, so one row.
        assertEquals(1, rows.getChildCount());
        PharmacyNameView row = (PharmacyNameView) rows.getChildAt(0);
        assertEquals("Linden-Apotheke am Markt", ((TextView) row.findViewById(R.id.textView)).getText().toString());
        assertEquals("35279, Neustadt, Marktplatz 3", ((TextView) row.findViewById(R.id.textViewAddress)).getText().toString());

        row.revokeButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> rows.getChildCount() == 0);
        assertTrue(Static.profileController.pharmacyConsents.isEmpty());
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps the view and gives what the app asked the phone to open. */
    static Intent opened(Activity a, int id, String action) {
        a.findViewById(id).performClick();
        // getNextStartedActivity removes the intent from the queue and returns null if the tap
        // started nothing, which then fails at getAction.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        return intent;
    }
}
