/*
 * Robolectric tests of the pharmacy search screen that startNew lands on. They cover text search
 * with its info messages, the filter panel and its counter, and location search with the
 * permission request, the trip to the location settings and city suggestions. The static helpers
 * search and rows are shared with PharmacyCodeTest: search submits a query and waits for the
 * answer, and rows flattens the result list into strings that the tests compare whole or by
 * prefix. A row string joins name, address, city, opening info and the visible marks with bars.
 */
package com.rentetor.apozept;

import static com.rentetor.apozept.PharmacyUser.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentetor.apozept.Activities.Phone;
import com.rentetor.apozept.Activities.SelectPharmacyActivity;
import com.rentetor.apozept.Views.SelectPharmacyView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PharmacySearchTest {

    @Test
    public void textSearchShowsRowsWithTheirMarksTheFiltersNarrowThemAndNothingFoundIsSaid() throws Exception {
        Activity search = startNew();
        // Both views are looked up once and read again after each action, because the screen keeps
        // updating the same views.
        TextView info = search.findViewById(R.id.infoTextView), filterCount = search.findViewById(R.id.textViewFilterCount);
        // A blank query is expected to give the generic error message, not the nothing-found
        // message.
        search(search, " ");
        assertEquals("Es ist ein Fehler aufgetreten. Bitte versuchen Sie es später erneut.", info.getText().toString());
        search(search, "Zahnarzt");
        // search can return before the final text is set, so the test waits for the nothing-found
        // message itself.
        await(() -> "Keine Apotheken gefunden".equals(info.getText().toString()));

        // Opening info depends on server time, so the clock is set to the next Sunday at 11:00
        // Berlin time. Two pharmacies then read as closed until 08:00 the next day, and one reads
        // as open.
        clock(DayOfWeek.SUNDAY, 11);
        // Each expected row ends with its marks, each followed by a space, in the fixed order that
        // rows reads them.
        assertEquals(List.of(
                "Linden-Apotheke am Markt|Marktplatz 3|35279 Neustadt|geschlossen, öffnet morgen um 08:00 Uhr|PAYBACK Botendienst PayPal.me ",
                "Linden-Apotheke Filiale Marburg|Bahnhofstraße 12|35037 Marburg|geschlossen, öffnet morgen um 08:00 Uhr|PAYBACK ",
                "Stadt-Apotheke Neustadt|Hauptstraße 40|01844 Neustadt|geöffnet|Botendienst PayPal.me "), search(search, "Apotheke"));

        // The Filter button shows the filter panel over the list.
        Phone.tap(search, "Filter");
        assertEquals(View.VISIBLE, search.findViewById(R.id.filtersLinearLayout).getVisibility());
        Phone.tap(search, "Jetzt geöffnet");
        // Each active filter adds one to the counter; at Sunday 11:00 the open-now filter keeps
        // only the single open pharmacy.
        assertEquals("1", filterCount.getText().toString());
        assertEquals(1, rows(search).size());
        Phone.tap(search, "Mit Botendienst");
        Phone.tap(search, "Bezahlen mit PayPal.me");
        // With three filters on, the open pharmacy still matches, because it shows both the
        // delivery mark and the payment mark.
        assertEquals("3", filterCount.getText().toString());
        assertTrue(rows(search).get(0).startsWith("Stadt-Apotheke Neustadt|"));
        Phone.tap(search, "PAYBACK Partner");
        // The fourth filter excludes that pharmacy too. Closing the panel shows the list again,
        // now empty, with the counter at 4 and the nothing-found text.
        click(search, R.id.closeFilterImageView);
        assertEquals("4", filterCount.getText().toString());
        assertEquals(View.VISIBLE, search.findViewById(R.id.pharmaciesLinearLayout).getVisibility());
        assertEquals(0, rows(search).size());
        assertEquals("Keine Apotheken gefunden", info.getText().toString());
    }

    @Test
    public void locationSearchAsksPermissionAndSettingsThenListsTheNearestFirstAndPlacesOfferTheirCities() throws Exception {
        // The cast gives access to onRequestPermissionsResult, which the test calls directly.
        SelectPharmacyActivity search = (SelectPharmacyActivity) startNew();
        LocationManager locations = (LocationManager) search.getSystemService(Activity.LOCATION_SERVICE);
        // Location is turned off first, so that after the permission is granted the app has to
        // send the user to the location settings.
        shadowOf(locations).setLocationEnabled(false);
        Phone.tap(search, "Mein Standort");
        // Robolectric records the runtime permission request instead of answering it.
        ShadowActivity.PermissionsRequest asked = shadowOf(search).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, asked.requestedPermissions);
        // The test grants the permission and then delivers the result itself, with the request
        // code the app used.
        shadowOf(search.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        search.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        await(NewUser::asked);
        Intent settings = shadowOf(search.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // The Marburg fix is set before the settings result is delivered, so it is already in
        // place when the app handles the return from settings.
        turnLocationOnInMarburg(locations);
        shadowOf(search).receiveResult(settings, Activity.RESULT_OK, null);

        // Only two rows are expected near this position; the third pharmacy is not listed.
        await(() -> rows(search).size() == 2);
        List<String> near = rows(search);
        // In location results the distance comes before the address, nearest first: 0.4 km, then
        // 23.9 km.
        assertTrue(near.get(0), near.get(0).startsWith("Linden-Apotheke Filiale Marburg|0.4 km, Bahnhofstraße 12|"));
        assertTrue(near.get(1), near.get(1).startsWith("Linden-Apotheke am Markt|23.9 km, Marktplatz 3|"));

        // A place name as the query yields city suggestions rather than pharmacies; rows reads
        // these through their name text view only.
        assertEquals(List.of("Neustadt (Hessen)", "Neustadt (Sachsen)"), search(search, "Neustadt"));
        // Picking a city lists the pharmacies around it, and the one located there shows 0 m.
        Phone.tap(search, "Neustadt (Sachsen)");
        await(() -> rows(search).size() == 1);
        assertTrue(rows(search).get(0).startsWith("Stadt-Apotheke Neustadt|0 m, Hauptstraße 40|01844 Neustadt|"));
    }

    /** Types the text, presses the keyboard's search key and waits for the answer: the rows. */
    static List<String> search(Activity search, String text) throws Exception {
        // Only the keyboard's search action submits; setting the text alone does not.
        type(search, R.id.searchEditText, text).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TextView info = search.findViewById(R.id.infoTextView);
        // The wait ends once the info view is hidden or shows anything other than the searching
        // text, so a message such as the error also ends it.
        await(() -> info.getVisibility() != View.VISIBLE || !"Suche...".equals(info.getText().toString()));
        return rows(search);
    }

    /**
     * Reads the result children in screen order. A child that is not a pharmacy row, such as a
     * city suggestion, adds only its name text; a pharmacy row adds its bar-separated string.
     */
    static List<String> rows(Activity search) {
        LinearLayout list = search.findViewById(R.id.pharmaciesLinearLayout);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (!(list.getChildAt(i) instanceof SelectPharmacyView)) {
                rows.add(((TextView) list.getChildAt(i).findViewById(R.id.textViewName)).getText().toString());
                continue;
            }
            SelectPharmacyView row = (SelectPharmacyView) list.getChildAt(i);
            String marks = "";
            // Marks are read in a fixed order and only when visible, each followed by a space, so
            // a row without marks ends in a bare bar.
            for (View mark : new View[] {row.paybackImageView, row.deliveryServiceImageView, row.paypalMeImageView}) {
                if (mark.getVisibility() == View.VISIBLE) marks += mark.getContentDescription() + " ";
            }
            rows.add(row.nameTextView.getText() + "|" + row.addressTextView.getText() + "|" + row.cityTextView.getText() + "|"
                    + row.openingInfoTextView.getText() + "|" + marks);
        }
        return rows;
    }

    /** The user turns location on; the phone is in Marburg. */
    static void turnLocationOnInMarburg(LocationManager locations) {
        // Latitude 50.82 and longitude 8.78 is the position that the location test's expected
        // distances of 0.4 km and 23.9 km are measured from.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(50.8200);
        here.setLongitude(8.7800);
        // Location is enabled before the last known fix is set on the GPS provider, so both are in
        // place together.
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }
}
