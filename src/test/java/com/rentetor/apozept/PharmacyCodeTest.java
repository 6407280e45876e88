/*
 * Robolectric tests of the ways a user reaches a pharmacy's terms screen: scanning a QR code,
 * typing a code on the code entry screen, entering a two-part code on the my-pharmacy screen,
 * searching from my-pharmacy, and changing the pharmacy with a new scan. Each test starts a fresh
 * app through PharmacyUser.startNew and drives it with Phone taps and scans. The tests use await,
 * which fails unless its condition holds within 20 seconds of idling. Results are checked both on
 * screen and in the shared Static controllers, such as the pharmacy controller's scanned pharmacy
 * and the order controller's last pharmacy.
 */
package com.rentetor.apozept;

import static com.rentetor.apozept.PharmacyUser.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.rentetor.apozept.Activities.CameraBaseActivity;
import com.rentetor.apozept.Activities.ChangePharmacyActivity;
import com.rentetor.apozept.Activities.ManuelCodeEntryActivity;
import com.rentetor.apozept.Activities.MyPharmacyActivity;
import com.rentetor.apozept.Activities.PharmacyTermsActivity;
import com.rentetor.apozept.Activities.Phone;
import com.rentetor.apozept.Activities.ScanPharmacyCodeActivity;
import com.rentetor.apozept.Views.PharmacyInfoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PharmacyCodeTest {

    /**
     * Message shown for a pharmacy that exists but is not yet active; the first two tests expect
     * it once as a toast after a scan and once as the inline error after a typed code.
     */
    static final String INACTIVE = "Die Apotheke ist noch nicht vollständig aktiviert. In Kürze wird diese verfügbar sein.";

    @Test
    public void scannedCodeOpensTheTermsWithTheCustomerIdAndAnInactivePharmacyOnlyShowsItsMessage() throws Exception {
        // startNew ends on the search screen after the tutorial, so its scan entry opens the
        // camera screen, cast here so Phone.scan can take it.
        CameraBaseActivity scan = (CameraBaseActivity) Phone.tap(startNew(), "QR-Code scannen");
        assertEquals(ScanPharmacyCodeActivity.class, scan.getClass());
        Phone.scan(scan, "https://linda.example/app?pid=LND301&kid=K-1", BarcodeFormat.QR_CODE);
        // The lookup after a scan answers asynchronously, so the test idles until the toast
        // appears; no activity may then have been asked for, so an inactive pharmacy ends the flow
        // on the scanner.
        await(() -> INACTIVE.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(scan.getApplication()).peekNextStartedActivity());

        // The scanner screen is still open, so a second code can be scanned straight away; this
        // link names an active pharmacy and a customer id.
        Phone.scan(scan, "https://linda.example/app?pid=LND101&kid=K-42", BarcodeFormat.QR_CODE);
        Activity terms = next(scan);
        assertEquals(PharmacyTermsActivity.class, terms.getClass());
        // The kid query parameter of the scanned link reaches the terms screen as the intent extra
        // of the same name.
        assertEquals("K-42", terms.getIntent().getStringExtra("kid"));
        assertEquals("Linden-Apotheke am Markt", ((PharmacyInfoView) terms.findViewById(R.id.pharmacyInfoView)).nameTextView.getText().toString());
    }

    @Test
    public void typedCodeOpensTheTermsAndAWrongOneIsShownInline() throws Exception {
        Activity entry = Phone.tap(Phone.tap(startNew(), "QR-Code scannen"), "Code eingeben");
        assertEquals(ManuelCodeEntryActivity.class, entry.getClass());
        TextView error = entry.findViewById(R.id.errorMessageTextView);
        // Setting the text does not submit it; the keyboard's done action does. The same error
        // view is reused for each wrong code.
        type(entry, R.id.editText, "LND999").onEditorAction(EditorInfo.IME_ACTION_DONE);
        await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Apotheke nicht gefunden", error.getText().toString());
        // An inactive pharmacy's code uses the same inline error view as an unknown code, only
        // with the inactive message.
        type(entry, R.id.editText, "LND301").onEditorAction(EditorInfo.IME_ACTION_DONE);
        await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(INACTIVE, error.getText().toString());

        // The spaces around the code are deliberate: the test expects the entry to still find the
        // pharmacy and to hide the earlier inline error again.
        Activity terms = enterCode(entry, " LND102 ");
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(PharmacyTermsActivity.class, terms.getClass());
        assertEquals("Linden-Apotheke Filiale Marburg", Static.pharmacyController.scannedPharmacyInfo.name);
    }

    @Test
    public void myPharmacyWithoutOneTakesTheTwoPartCodeAndItsTermsFollowOnTheHomeScreen() throws Exception {
        startNew();
        Activity my = Phone.tap(Static.mainActivity, "Meine Apotheke");
        assertEquals(MyPharmacyActivity.class, my.getClass());
        // A new user has no pharmacy yet, so the empty-state layout with the two code fields is
        // visible.
        assertEquals(View.VISIBLE, my.findViewById(R.id.noPharmacyLayout).getVisibility());
        // The code is split into a prefix field and a number field; a wrong number keeps the user
        // on this screen with a toast instead of a new activity.
        type(my, R.id.firstPartEditText, "LND");
        type(my, R.id.secondPartEditText, "999");
        Phone.tap(my, "Apotheke übernehmen");
        await(() -> "Apotheke nicht gefunden".equals(ShadowToast.getTextOfLatestToast()));

        type(my, R.id.secondPartEditText, "102");
        // After the corrected number is submitted, the screen the app asks for replaces my and
        // must show the chosen pharmacy.
        Phone.press(my, "Apotheke übernehmen");
        my = next(my);
        assertEquals("Linden-Apotheke Filiale Marburg", ((TextView) my.findViewById(R.id.pharmacyNameTextView)).getText().toString());
        assertEquals(View.GONE, my.findViewById(R.id.noPharmacyLayout).getVisibility());

        // Going back to the home screen lets the app ask for the new pharmacy's terms, which
        // AppHost.follow starts; the code entered as 102 is expected under pharmacy id 2.
        Activity terms = AppHost.follow(NewUser.back(Static.mainActivity));
        assertEquals(PharmacyTermsActivity.class, terms.getClass());
        assertEquals(2, (int) Static.pharmacyController.scannedPharmacyInfo.pharmacyId);
    }

    @Test
    public void theScanScreenAndTheCodeEntryLeadBackToMyPharmacyWhenSearchingFromThere() throws Exception {
        startNew();
        Activity search = Phone.tap(Phone.tap(Static.mainActivity, "Meine Apotheke"), "Oder Apotheke in der Nähe suchen");
        // choose enters the code and accepts both documents; when the search began from
        // my-pharmacy, the screen shown afterwards is my-pharmacy again, marked by the
        // changedPharmacy extra.
        Activity my = choose(search, "LND101");
        assertEquals(MyPharmacyActivity.class, my.getClass());
        assertTrue(my.getIntent().getBooleanExtra("changedPharmacy", false));

        // A second route goes from my-pharmacy through the scan screen into the text search, and
        // it must also lead back to my-pharmacy.
        search = Phone.tap(Phone.tap(Phone.tap(my, "Andere Apotheke suchen"), "QR-Code scannen"), "Apotheke suchen");
        PharmacySearchTest.search(search, "Marburg");
        my = accept(Phone.tap(search, "Linden-Apotheke Filiale Marburg"));
        assertEquals(MyPharmacyActivity.class, my.getClass());
        assertEquals("Linden-Apotheke Filiale Marburg", ((TextView) my.findViewById(R.id.pharmacyNameTextView)).getText().toString());
    }

    @Test
    public void pharmacyIsChangedFromMyPharmacyByScanningAnotherCode() throws Exception {
        // A first pharmacy is chosen by code, so the my-pharmacy tile has a pharmacy to change
        // from.
        choose(startNew(), "LND101");
        CameraBaseActivity scan = (CameraBaseActivity) Phone.tap(click(Static.mainActivity, R.id.imageTextTileMyPharmacy), "Apotheke wechseln (QR-Code scannen)");
        // This link has no kid parameter, and the flow still reaches the terms.
        Phone.scan(scan, "https://linda.example/app?pid=LND102", BarcodeFormat.QR_CODE);
        Activity change = accept(next(scan));
        assertEquals(ChangePharmacyActivity.class, change.getClass());
        assertEquals("Linden-Apotheke Filiale Marburg", ((TextView) change.findViewById(R.id.pharmacyNameTextView)).getText().toString());
        // Once the terms are accepted, the order controller's last pharmacy is already the new
        // one.
        assertEquals(2, (int) Static.orderController.lastPharmacy.pharmacyId);
        // Closing the change confirmation returns to the home screen.
        assertEquals(MainActivity.class, Phone.tap(change, "Schließen").getClass());
    }
}
