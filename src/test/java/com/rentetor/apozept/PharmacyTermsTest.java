/*
 * Robolectric tests of the pharmacy terms screen and of the ways a pharmacy reaches it: a scanned
 * code, a deep link into a restarted app, and an install referrer broadcast before the first
 * start. The first test takes both documents through accept and decline, checks that continue
 * works only once both are accepted, and checks that the choice survives Phone.home. The deep-link
 * test captures standard output to read the logged server answer and restores it in a finally
 * block.
 */
package com.rentetor.apozept;

import static com.rentetor.apozept.PharmacyUser.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Button;

import com.google.zxing.BarcodeFormat;
import com.rentetor.apozept.Activities.CameraBaseActivity;
import com.rentetor.apozept.Activities.DownloadDocumentActivity;
import com.rentetor.apozept.Activities.NewOrderActivity;
import com.rentetor.apozept.Activities.PharmacyTermsActivity;
import com.rentetor.apozept.Activities.Phone;
import com.rentetor.apozept.Controllers.Connection.AppProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class PharmacyTermsTest {

    @Test
    public void bothDocumentsMustBeAcceptedThenThePharmacyAndCustomerIdAreKeptAcrossARestart() throws Exception {
        CameraBaseActivity scan = (CameraBaseActivity) Phone.tap(startNew(), "QR-Code scannen");
        Phone.scan(scan, "https://linda.example/app?pid=LND101&kid=K-42", BarcodeFormat.QR_CODE);
        Activity terms = next(scan);
        Button terms1 = terms.findViewById(R.id.termsOfUseButton), consent = terms.findViewById(R.id.agreementButton), go = terms.findViewById(R.id.continueButton);
        // Continue stays disabled until both documents are accepted.
        assertFalse(go.isEnabled());

        // click performs the button's click and then starts the activity the app asked for, here
        // the document viewer.
        Activity document = click(terms, R.id.termsOfUseButton);
        assertEquals(DownloadDocumentActivity.class, document.getClass());
        // The viewer loads the document by URL: type names the document and pharmacyId the scanned
        // pharmacy.
        assertEquals("https://services.example/terms_of_use/?type=toc&mid=2&pharmacyId=1", loaded(document));
        Phone.tap(document, "Akzeptieren");
        // After each answer the test goes back to the terms screen before reading the button
        // labels.
        NewUser.back(terms);
        assertEquals("Akzeptiert", terms1.getText().toString());
        assertFalse(go.isEnabled());

        document = click(terms, R.id.agreementButton);
        assertEquals("https://services.example/terms_of_use/?type=consentDeclaration&mid=2&pharmacyId=1", loaded(document));
        Phone.tap(document, "Ablehnen");
        NewUser.back(terms);
        assertEquals("Abgelehnt", consent.getText().toString());
        assertFalse(go.isEnabled());
        // With the consent declined, even a forced click on continue must ask for no activity.
        go.performClick();
        assertNull(shadowOf(terms.getApplication()).peekNextStartedActivity());

        // Accepting on a second visit replaces the earlier decline.
        Phone.tap(click(terms, R.id.agreementButton), "Akzeptieren");
        NewUser.back(terms);
        assertEquals("Akzeptiert", consent.getText().toString());
        assertTrue(go.isEnabled());
        go.performClick();
        next(terms);
        assertEquals("Linden-Apotheke am Markt", Static.orderController.lastPharmacy.name);

        // The app is started again from home; the pharmacy, the agreed flag, the customer id from
        // the link and the consent stored under pharmacy id 1 must all remain.
        Phone.home();
        assertEquals("Linden-Apotheke am Markt", Static.orderController.lastPharmacy.name);
        assertTrue(Static.orderController.lastPharmacyAgreed);
        assertEquals("K-42", Static.profileController.pharmacyCustomerId);
        assertNotNull(Static.profileController.pharmacyConsents.get(1));
    }

    @Test
    public void deepLinkOpensTheTermsOfItsPharmacyThenANewOrderAndRegistersTheExternalUser() throws Exception {
        choose(startNew(), "LND101");
        // The restart after choosing a pharmacy means the link reaches an app that has stored
        // state but no running screens.
        AppProcess.restart();
        Context app = RuntimeEnvironment.getApplication();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("de.adg.linda://pid=LND102&kid=K-7&cs=1&exuid=U-1&expid=P-1"));
        // The intent gets an explicit component from the package manager's resolution, because the
        // test starts it directly instead of through the system.
        link.setComponent(app.getPackageManager().resolveActivity(link, 0).getComponentInfo().getComponentName());
        PrintStream out = System.out;
        ByteArrayOutputStream server = new ByteArrayOutputStream();
        // The autoflushing stream lets the test wait for the app's log line about the external
        // user registration as soon as it is printed.
        System.setOut(new PrintStream(server, true));
        try {
            AppHost.start(link);
            // until keeps starting the activities the app asks for until the terms screen is
            // shown.
            Activity terms = until(PharmacyTermsActivity.class);
            assertEquals("Linden-Apotheke Filiale Marburg", Static.pharmacyController.scannedPharmacyInfo.name);
            agree(terms);
            until(NewOrderActivity.class);
            // Earlier requests are cleared, then every request made after going back home is
            // drained, and none of them may be a second new order.
            shadowOf(terms.getApplication()).clearNextStartedActivities();
            NewUser.back(Static.mainActivity);
            for (Intent asked; (asked = shadowOf(terms.getApplication()).getNextStartedActivity()) != null; ) {
                assertNotEquals("back on the home screen, which opened the new order once", NewOrderActivity.class.getName(), asked.getComponent().getClassName());
            }
            assertEquals(2, (int) Static.orderController.lastPharmacy.pharmacyId);
            assertEquals("K-7", Static.profileController.pharmacyCustomerId);
            await(() -> server.toString().contains("registrateExternUserId -> errorCode 0"));
        } finally {
            // Standard output is restored even if an assertion fails, so later tests print
            // normally.
            System.setOut(out);
        }
    }

    @Test
    public void installReferrerBeforeTheFirstStartMakesItsPharmacyTheAppsPharmacy() throws Exception {
        // The restart comes first, so the referrer broadcast arrives before the app's first start.
        AppProcess.restart();
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=shop&pid=LND102"));
        // The test waits for the referrer file to exist before starting, so the first start finds
        // it.
        await(() -> app.getFileStreamPath("referrer.dat").exists());

        // The first start skips the search and lands on the referred pharmacy's terms.
        Activity terms = startNew();
        assertEquals(PharmacyTermsActivity.class, terms.getClass());
        assertEquals(2, (int) Static.orderController.lastPharmacy.pharmacyId);
        assertEquals("Linden-Apotheke Filiale Marburg", Static.pharmacyController.scannedPharmacyInfo.name);
    }

    /**
     * Returns the URL last loaded into the document screen's web view, as recorded by
     * Robolectric's shadow.
     */
    static String loaded(Activity document) {
        return shadowOf((WebView) document.findViewById(R.id.webView)).getLastLoadedUrl();
    }
}
