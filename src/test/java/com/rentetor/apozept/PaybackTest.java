/*
 * Tests of storing the PAYBACK customer number. A typed number is checked (1234567890 is rejected
 * with a toast and nothing stored, 1234567891 is accepted) and then kept in
 * profileController.paybackNumber. It is shown masked to its last four digits, and deleted only
 * when the user confirms. A scanned EAN-13 card is stored as well, and the hint switch on the
 * overview stays on when the overview is opened again. confirm checks a dialog's text, presses one
 * of its buttons, and lets the main looper run.
 */
package com.rentetor.apozept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.rentetor.apozept.Activities.PaybackAboutActivity;
import com.rentetor.apozept.Activities.PaybackEnterOrScanActivity;
import com.rentetor.apozept.Activities.PaybackOverviewLindaActivity;
import com.rentetor.apozept.Activities.PaybackSettingsActivity;
import com.rentetor.apozept.Activities.PaybackTermsOfUseActivity;
import com.rentetor.apozept.Activities.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaybackTest {

    @Test
    public void typedNumberIsCheckedStoredShownMaskedAndDeletedAfterAsking() throws Exception {
        Activity overview = Phone.tap(Phone.homeScreen(), "PAYBACK");
        assertEquals(PaybackOverviewLindaActivity.class, overview.getClass());
        // Each tile of the overview leads to its own screen class.
        assertEquals(PaybackAboutActivity.class, Phone.tap(overview, "INFORMATIONEN").getClass());
        assertEquals(PaybackTermsOfUseActivity.class, Phone.tap(overview, "TEILNAHME-\nBEDINGUNGEN").getClass());

        PaybackSettingsActivity settings = (PaybackSettingsActivity) Phone.tap(overview, "KUNDENNUMMER\nSPEICHERN");
        TextView number = settings.findViewById(R.id.paybackNumberTextView);
        assertEquals("Keine Nummer hinterlegt", number.getText().toString());

        Activity enter = Phone.tap(settings, "Nummer eingeben oder scannen");
        assertEquals(PaybackEnterOrScanActivity.class, enter.getClass());
        EditText field = enter.findViewById(R.id.paybackNumberEditText);
        field.setText("1234567890");
        Phone.tap(enter, "Nummer speichern");
        // The rejected number leaves paybackNumber null, so nothing is stored until the check
        // passes.
        assertEquals("Ungültige PAYBACK Nummer", ShadowToast.getTextOfLatestToast());
        assertNull(Static.profileController.paybackNumber);

        field.setText("1234567891");
        Phone.tap(enter, "Nummer speichern");
        confirm("Du hast deine PAYBACK Nummer 1234567891 hinzugefügt", DialogInterface.BUTTON_POSITIVE);
        // Confirming the added number closes the entry screen.
        assertTrue(enter.isFinishing());
        // Masking keeps the last four digits: 1234567891 shows as "xxx xxx 7891".
        assertEquals("xxx xxx 7891", ((TextView) NewUser.back(settings).findViewById(R.id.paybackNumberTextView)).getText().toString());

        Phone.tap(settings, "Nummer löschen");
        // The negative button keeps the stored number unchanged.
        confirm("Möchtest du die angegebene Karte löschen?", DialogInterface.BUTTON_NEGATIVE);
        assertEquals("1234567891", Static.profileController.paybackNumber);
        Phone.tap(settings, "Nummer löschen");
        confirm("Möchtest du die angegebene Karte löschen?", DialogInterface.BUTTON_POSITIVE);
        assertNull(Static.profileController.paybackNumber);
        assertEquals("Keine Nummer hinterlegt", number.getText().toString());
    }

    @Test
    public void scannedCardIsStoredAndKeptWithTheHintSwitchAcrossARestart() throws Exception {
        PaybackOverviewLindaActivity overview = (PaybackOverviewLindaActivity) Phone.tap(Phone.homeScreen(), "PAYBACK");
        ((SwitchCompat) overview.findViewById(R.id.paybackHintSwitch)).performClick();
        PaybackEnterOrScanActivity enter = (PaybackEnterOrScanActivity) Phone.tap(Phone.tap(overview, "KUNDENNUMMER\nSPEICHERN"), "Nummer eingeben oder scannen");

        // From the scanned code 2409876543211, the test expects its last ten digits, 9876543211,
        // as the stored number.
        Phone.scan(enter, "2409876543211", BarcodeFormat.EAN_13);
        confirm("Du hast deine PAYBACK Nummer 9876543211 hinzugefügt", DialogInterface.BUTTON_POSITIVE);

        overview = (PaybackOverviewLindaActivity) Phone.tap(Phone.homeScreen(), "PAYBACK");
        assertTrue(((SwitchCompat) overview.findViewById(R.id.paybackHintSwitch)).isChecked());
        // With a number stored, the tile reads "ANZEIGEN" instead of "SPEICHERN".
        PaybackSettingsActivity settings = (PaybackSettingsActivity) Phone.tap(overview, "KUNDENNUMMER\nANZEIGEN");
        assertEquals("xxx xxx 3211", ((TextView) settings.findViewById(R.id.paybackNumberTextView)).getText().toString());
    }

    static void confirm(String message, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        // Idling the main looper runs work that the button's handler posted, so the asserts after
        // confirm see its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
