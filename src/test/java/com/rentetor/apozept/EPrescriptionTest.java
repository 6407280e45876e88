/*
 * Drives the e-prescription screens against the stub server. It scans QR codes on the add screen,
 * reads the detail screen filled from the server's answer, opens the QR screen, and checks the
 * overview row and its long-press menu. It also checks that an addition and a deletion both
 * survive a new app start. The helpers scan and wait for the answer, open a row's context menu,
 * check the single overview row and read text views by id.
 */
package com.rentetor.apozept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.rentetor.apozept.Activities.AddEPrescriptionActivity;
import com.rentetor.apozept.Activities.CameraBaseActivity;
import com.rentetor.apozept.Activities.EPrescriptionOverviewActivity;
import com.rentetor.apozept.Activities.EPrescriptionQRCode;
import com.rentetor.apozept.Activities.Phone;
import com.rentetor.apozept.Activities.ShowEPrescriptionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class EPrescriptionTest {

    /**
     * This is the code the stub server knows. Replacing its first characters gives a well-formed
     * code with an unknown id.
     */
    static final String CODE = "{\"eprescription\":{\"eprescriptionID\":\"3c8f1d52-7a0e-4b6b-9d1e-52a4f0c6e001\"}}";

    @Test
    public void scannedPrescriptionIsFetchedShownListedAndKept() throws Exception {
        Activity overview = Phone.tap(Phone.homeScreen(), "E-Rezepte");
        // An empty list shows the placeholder.
        assertEquals(View.VISIBLE, overview.findViewById(R.id.noEPrescriptions).getVisibility());

        Activity add = Phone.tap(overview, "E-Rezept hinzufügen");
        assertEquals(AddEPrescriptionActivity.class, add.getClass());
        // A code that is not an e-prescription must not close the camera.
        Phone.scan((AddEPrescriptionActivity) add, "kein E-Rezept", BarcodeFormat.QR_CODE);
        // The field is read by reflection because this test lives outside the activity's package.
        Field camera = CameraBaseActivity.class.getDeclaredField("camera");
        camera.setAccessible(true);
        assertNotNull("a code that is no e-prescription leaves the camera on", camera.get(add));
        // For a well-formed but unknown code, idleUntil must time out after 1.5 s and return
        // false.
        Phone.scan((AddEPrescriptionActivity) add, CODE.replace("3c8f", "0000"), BarcodeFormat.QR_CODE);
        assertFalse("an unknown code adds nothing", AppHost.idleUntil(NewUser::asked, 1500));
        // The known code is scanned from a newly opened add screen and leads to the detail screen.
        Activity show = scan(Phone.tap(overview, "E-Rezept hinzufügen"), CODE);
        assertEquals(ShowEPrescriptionActivity.class, show.getClass());
        assertEquals("Muster BKK", text(show, R.id.ep_Kostentraeger_KassenName));
        assertEquals("Lukas Hoffmann", text(show, R.id.ep_Versicherter_Anschrift));
        assertEquals("03.09.2012", text(show, R.id.ep_Versicherter_Person_Geburtsdatum));
        assertTrue(text(show, R.id.ep_Vertragsarztstempel).startsWith("Dr. med. Sabine Vogel"));
        // The fee-free and fee-paying markers are shown one at a time; this prescription shows the
        // fee-free one.
        assertEquals(View.VISIBLE, show.findViewById(R.id.ep_RezeptMerkmale_Gebuehrfrei).getVisibility());
        assertEquals(View.GONE, show.findViewById(R.id.ep_RezeptMerkmale_Gebuehrpflichtig).getVisibility());
        assertEquals(View.VISIBLE, show.findViewById(R.id.ep_RezeptMerkmale_Noctu).getVisibility());
        assertEquals(View.GONE, show.findViewById(R.id.ep_RezeptMerkmale_ArbeitsUnfall).getVisibility());
        assertTrue(text(show, R.id.ep_MedicationName1).startsWith("Amoxicillin Saft"));
        assertEquals(View.GONE, show.findViewById(R.id.ep_MedicationAutIdem1).getVisibility());
        // This prescription holds one medication, so the second medication block stays hidden.
        assertEquals(View.GONE, show.findViewById(R.id.ep_MedicationLayout2).getVisibility());

        Activity qr = Phone.tap(show, "QR-Code anzeigen");
        assertEquals(EPrescriptionQRCode.class, qr.getClass());
        // The QR screen gets the exact scanned text as its "value" extra, and the image must hold
        // a bitmap.
        assertEquals(CODE, qr.getIntent().getStringExtra("value"));
        assertNotNull(((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qrCodeImageView)).getDrawable()).getBitmap());

        // Pressing back on the detail screen starts the overview anew, and follow picks it up.
        NewUser.back(show).onBackPressed();
        overview = AppHost.follow(show);
        assertEquals(EPrescriptionOverviewActivity.class, overview.getClass());
        assertRow(overview);

        // Phone.homeScreen restarts the app's process, so a row found here was kept in the app's
        // files.
        assertRow(Phone.tap(Phone.homeScreen(), "E-Rezepte"));
    }

    @Test
    public void longPressOffersSelectAndDeleteAndTheDeletionIsKept() throws Exception {
        Activity overview = Phone.tap(Phone.homeScreen(), "E-Rezepte");
        scan(Phone.tap(overview, "E-Rezept hinzufügen"), CODE);
        // Rows are taken from the overview returned to after the scan.
        LinearLayout rows = NewUser.back(overview).findViewById(R.id.scrollViewLayout);

        // Entry 0 opens the prescription and entry 1 deletes it.
        ListView menu = longPress(rows.getChildAt(0));
        assertEquals("E-Rezept anzeigen", menu.getAdapter().getItem(0).toString());
        assertEquals("E-Rezept löschen", menu.getAdapter().getItem(1).toString());
        menu.performItemClick(null, 0, 0);
        Activity show = AppHost.follow(overview);
        assertEquals(ShowEPrescriptionActivity.class, show.getClass());
        assertEquals("Lukas Hoffmann", text(show, R.id.ep_Versicherter_Anschrift));

        // The deletion removes the row and shows the placeholder at once, without a restart.
        longPress(rows.getChildAt(0)).performItemClick(null, 1, 0);
        assertEquals(0, rows.getChildCount());
        assertEquals(View.VISIBLE, overview.findViewById(R.id.noEPrescriptions).getVisibility());

        // After a new process start the list is still empty, so the deletion was saved.
        overview = Phone.tap(Phone.homeScreen(), "E-Rezepte");
        assertEquals(0, ((LinearLayout) overview.findViewById(R.id.scrollViewLayout)).getChildCount());

        // as an order's e-prescription row opens it, after its prescription was deleted
        Activity gone = AppHost.start(new Intent(overview, ShowEPrescriptionActivity.class).putExtra("ePrescriptionId", "3c8f1d52-7a0e-4b6b-9d1e-52a4f0c6e001").putExtra("from", "OrderOverview"));
        // Opened from an order for a deleted prescription, the detail screen hides its send
        // button.
        assertEquals(View.GONE, gone.findViewById(R.id.sendButton).getVisibility());
    }

    /** Scans the code on the add screen and gives the screen shown once the server answered. */
    static Activity scan(Activity add, String code) throws Exception {
        // Waits up to 10 s until NewUser.asked holds, then starts the screen the app asked for.
        Phone.scan((AddEPrescriptionActivity) add, code, BarcodeFormat.QR_CODE);
        assertTrue(AppHost.idleUntil(NewUser::asked, 10000));
        return AppHost.follow(add);
    }

    /** The context menu a long press opens. */
    static ListView longPress(View row) {
        assertTrue(row.performLongClick());
        // The long press's AlertDialog is the latest dialog, and its list holds the menu entries.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    static void assertRow(Activity overview) {
        LinearLayout rows = overview.findViewById(R.id.scrollViewLayout);
        // Exactly one row is expected, so a second entry for the same code fails here.
        assertEquals(1, rows.getChildCount());
        assertEquals(View.GONE, overview.findViewById(R.id.noEPrescriptions).getVisibility());
        assertEquals("Dr. med. Sabine Vogel", text(rows, R.id.doctorNameTextView));
        assertEquals("ausgestellt am 11.06.2024", text(rows, R.id.createDateTextView));
    }

    static String text(Activity activity, int id) {
        // The whole window is searched, including views outside the content layout.
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View view, int id) {
        // An id that is missing or not a TextView makes this throw instead of returning text.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
