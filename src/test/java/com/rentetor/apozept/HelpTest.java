/*
 * Checks the help screen. Each row opens its screen, and each legal document row loads its page,
 * with a type parameter, into a WebView. App info shows the version and a license page. The
 * support row builds a mail through a chooser carrying a ticket id, the account and the version. A
 * PAYBACK pharmacy adds a row that opens its settings.
 */
package com.rentetor.apozept;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.rentetor.apozept.Activities.AboutActivity;
import com.rentetor.apozept.Activities.AppInfoActivity;
import com.rentetor.apozept.Activities.ConsentsActivity;
import com.rentetor.apozept.Activities.HelpActivity;
import com.rentetor.apozept.Activities.LindaInformationActivity;
import com.rentetor.apozept.Activities.PaybackSettingsActivity;
import com.rentetor.apozept.Activities.Phone;
import com.rentetor.apozept.Activities.SetNameActivity;
import com.rentetor.apozept.Activities.SettingsActivity;
import com.rentetor.apozept.Activities.TutorialActivityLinda;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Test
    public void everyRowOpensItsScreenAndTheDocumentsTheirLinks() throws Exception {
        Activity help = Phone.tap(Phone.homeScreen(), "Hilfe & Info");
        assertEquals(HelpActivity.class, help.getClass());
        // Each pair is a row label and the screen it must open. All rows are tapped on the same
        // help activity.
        Object[][] rows = {
                {"Anleitung", TutorialActivityLinda.class}, {"Über diese App", AboutActivity.class},
                {"Einstellungen", SettingsActivity.class}, {"LINDA Informationen", LindaInformationActivity.class},
                {"Einwilligungen", ConsentsActivity.class}};
        for (Object[] row : rows) {
            // The label is the assertion message, so a failure names the row.
            assertEquals((String) row[0], row[1], Phone.tap(help, (String) row[0]).getClass());
        }
        // The user name row is clicked by id rather than by its text.
        help.findViewById(R.id.userNameImageTextLine).performClick();
        assertEquals(SetNameActivity.class, AppHost.follow(help).getClass());

        // Each document label is paired with the type parameter its URL must carry.
        String[][] documents = {{"Datenschutz", "privacy"}, {"Nutzungsbedingungen", "toc"}, {"Impressum", "imprint"}};
        for (String[] document : documents) {
            // The URLs differ only in the type parameter.
            assertEquals("https://services.example/terms_of_use/?type=" + document[1] + "&mid=2", url(Phone.tap(help, document[0])));
        }

        Activity appInfo = Phone.tap(help, "App-Info");
        assertEquals(AppInfoActivity.class, appInfo.getClass());
        assertEquals("3.15", ((TextView) appInfo.findViewById(R.id.versionTextView)).getText().toString());
        assertEquals("https://services.example/appinfo/?os=1&type=0", url(Phone.tap(appInfo, "Lizenzinformationen")));
    }

    @Test
    public void supportEmailCarriesANewTicketTheAccountAndTheVersion() throws Exception {
        Activity help = Phone.tap(Phone.homeScreen(), "Hilfe & Info");
        Phone.press(help, "E-Mail an den Support");
        // The chooser is read directly from the shadow, because follow only starts intents that
        // have a component and a chooser has none.
        assertTrue(AppHost.idleUntil(NewUser::asked, 10000));
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The actual mail intent is wrapped in the chooser's EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"support@services.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // (?s) lets .* span lines. The text must end with the ticket, account and version lines in
        // that order, each after a newline.
        assertTrue(text, text.matches("(?s).*\nTickedId: T\\d{8}-\\d{4}\nAccountId: " + Static.connectionController.userAccountId + "\nVersion: 3.15"));
    }

    @Test
    public void thePaybackRowShowsForAPaybackPharmacyAndOpensItsSettings() throws Exception {
        // The PAYBACK row is only expected after choosing this pharmacy for a new user, whose home
        // screen is Static.mainActivity.
        PharmacyUser.choose(PharmacyUser.startNew(), "LND101");
        Activity settings = Phone.tap(Phone.tap(Static.mainActivity, "Hilfe & Info"), "PAYBACK");
        assertEquals(PaybackSettingsActivity.class, settings.getClass());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.paybackEnabledLayout).getVisibility());
    }

    static String url(Activity document) {
        // The shadow WebView records the last URL it was asked to load, so nothing is fetched.
        return shadowOf((WebView) document.findViewById(R.id.webView)).getLastLoadedUrl();
    }
}
