/*
 * Sends orders through the real screens and checks them as stored by the stub pharmacy server.
 * Screens are driven by visible labels with the statically imported OrderUser helpers. The camera
 * and gallery are shadowed, so the album hands back chosen JPEG bytes. atPharmacy reads the stored
 * order as JSON, and Static.orderController exposes the app's current order items and sent orders.
 */
package com.rentetor.apozept;

import static com.rentetor.apozept.OrderUser.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.rentetor.apozept.Activities.DeliveryServiceOrderActivity;
import com.rentetor.apozept.Activities.NewOrderConfirmActivity;
import com.rentetor.apozept.Activities.OpenOrdersActivity;
import com.rentetor.apozept.Activities.SelectBranchActivity;
import com.rentetor.apozept.Controllers.Files.FileController;
import com.rentetor.apozept.Controllers.Order.OrderControllerOrderSentCallback;
import com.rentetor.apozept.Controllers.Order.OrderData;
import com.rentetor.apozept.Views.OpenOrdersPharmacy;
import com.rentetor.apozept.Views.OrderItemView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;

/** Confirming and sending an order, e-prescriptions in it, and repeating it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {OrderUser.PhoneCamera.class, OrderUser.PhoneGallery.class})
public class OrderSendTest {

    /** The order as the pharmacy reads it. */
    static JSONObject atPharmacy(OrderData order) {
        // Any failure to fetch or parse becomes an AssertionError, so callers need no throws
        // clause and a bad reply fails the test.
        try {
            return new JSONObject(StubServerProcess.pharmacy("show", "orderId", "" + order.orderId));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void confirmedOrderReachesTheChosenBranchDecrypted() throws Exception {
        startWithPharmacy("LND101");
        tap("Neue Vorbestellung");
        tap("Text eingeben");
        type(R.id.editText, "Bitte auch Pflaster");
        tap("Speichern");
        tap("Hinzufügen");
        tap("Rezept fotografieren");
        menu("Bild aus Album auswählen");
        // Two album pictures are added, one landscape at 800x600 and one portrait at 600x800.
        album(jpeg(800, 600, Color.RED), jpeg(600, 800, Color.GREEN));
        // For this pharmacy, continuing first asks about delivery.
        assertTrue(tap("Weiter") instanceof DeliveryServiceOrderActivity);
        Activity confirm = tap("Nein");
        assertTrue(confirm instanceof NewOrderConfirmActivity);
        await("Filiale wählen");
        // The confirm screen lists the order's items from child index 2 on.
        assertTrue(confirm.<LinearLayout>findViewById(R.id.scrollViewLayout).getChildAt(2) instanceof OrderItemView);
        assertNotNull(find(confirm.getWindow().getDecorView(), "Linden-Apotheke am Markt"));

        // location is off: the branches come with their distance once the user turns it on
        LocationManager locations = (LocationManager) confirm.getSystemService(Context.LOCATION_SERVICE);
        // With location switched off but permission granted, choosing a branch opens the system
        // location settings first.
        shadowOf(locations).setLocationEnabled(false);
        shadowOf(confirm.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(tap("Filiale wählen") instanceof SelectBranchActivity);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, external.getAction());
        PharmacySearchTest.turnLocationOnInMarburg(locations);
        // Returning from settings with location on lets the branch list compute distances; the
        // wait ends once the first branch has one.
        shadowOf(top()).receiveResult(external, Activity.RESULT_OK, null);
        await(() -> Static.orderController.pharmacyBranches[0].distance != null);
        tap("Linden-Apotheke Filiale Marburg");
        acceptTerms();
        confirm = await(NewOrderConfirmActivity.class);
        assertNotNull(find(confirm.getWindow().getDecorView(), "Linden-Apotheke Filiale Marburg"));

        tap("Vorbestellung absenden");
        Activity orders = await(OpenOrdersActivity.class);
        // A sent order empties the current item list.
        assertEquals(0, Static.orderController.actualOrderItems.size());
        OpenOrdersPharmacy row = (OpenOrdersPharmacy) orders.<LinearLayout>findViewById(R.id.scrollViewLayout).getChildAt(0);
        assertEquals("Linden-Apotheke Filiale Marburg", row.nameTextView.getText().toString());
        OrderData sent = row.orderData;
        JSONObject order = atPharmacy(sent);
        assertEquals(2, order.getInt("pharmacyId"));
        assertEquals("Erika Muster", order.getString("username"));
        JSONArray items = order.getJSONArray("items");
        assertEquals(3, items.length());
        assertEquals("Bitte auch Pflaster", items.getJSONObject(0).getString("text"));
        for (int i = 1; i < 3; i++) {
            JSONObject picture = items.getJSONObject(i).getJSONObject("picture");
            // Item 0 is the text, so items 1 and 2 are the pictures. Each stored size matches the
            // app's local file.
            assertEquals(FileController.loadFile(sent.orderItems.get(i).fileName).length, picture.getInt("bytes"));
            // Both pictures are scaled to a width of 1200 with their aspect kept: 800x600 becomes
            // 1200x900, and 600x800 becomes 1200x1600.
            assertEquals(1200, picture.getInt("width"));
            assertEquals("prescriptionPhoto", items.getJSONObject(i).getJSONObject("metaInfo").getString("imageType"));
        }
        assertEquals(900, items.getJSONObject(1).getJSONObject("picture").getInt("height"));
        assertEquals(1600, items.getJSONObject(2).getJSONObject("picture").getInt("height"));
    }

    @Test
    public void deliveryWishAndCheckedPaybackNumberGoWithTheOrder() throws Exception {
        startWithPharmacy("LND101");
        tap("Neue Vorbestellung");
        tap("Text eingeben");
        type(R.id.editText, "Vitamin D3");
        tap("Speichern");
        tap("Weiter");
        // Answering yes to delivery marks the confirm screen with the delivery request.
        Activity confirm = tap("Ja, liefern");
        assertEquals("Botendienst angefragt", confirm.<TextView>findViewById(R.id.deliveryTextView).getText().toString());
        tap("PAYBACK Nummer eingeben oder scannen");
        type(R.id.paybackNumberEditText, "1234567891");
        tap("Nummer speichern");
        // The dialog's "Ok" closes it and leaves the confirm screen on top.
        assertSame(confirm, answer("Ok"));
        await(() -> confirm.findViewById(R.id.paybackLayoutWithNumber).isShown());
        // Only the last four of the ten digits are shown; the rest are masked.
        assertEquals("xxx xxx 7891", confirm.<TextView>findViewById(R.id.paybackNumberTextView).getText().toString());
        tap("Vorbestellung absenden");
        await(OpenOrdersActivity.class);
        OrderData sent = Static.orderController.orders.get(0);
        // The delivery wish is sent as a second chat message, so the wait is for two messages.
        await(() -> atPharmacy(sent).optJSONArray("messages").length() == 2);
        JSONObject order = atPharmacy(sent);
        // The stored card id is the ten typed digits after a fixed six-digit prefix.
        assertEquals("3083421234567891", order.getJSONObject("payback").getString("cardId"));
        assertTrue(order.getJSONObject("payback").getBoolean("requestAccepted"));
        assertEquals("Ich würde gerne Ihren Botendienst in Anspruch nehmen. Bitte nehmen Sie mit mir Kontakt auf.", order.getJSONArray("messages").getJSONObject(1).getString("text"));

        back();
        tap("Neue Vorbestellung");
        // "Später" dismisses a prompt that appears on the second new order.
        tap("Später");
        tap("Text eingeben");
        type(R.id.editText, "Pflaster");
        tap("Speichern");
        tap("Weiter");
        Activity again = tap("Nein");
        // The saved PAYBACK number is reused here and shown as already in use.
        await(() -> again.findViewById(R.id.paybackLayoutCardUsed).isShown());
        tap("Vorbestellung absenden");
        await(OpenOrdersActivity.class);
        // requestAccepted is absent on the second order's PAYBACK data.
        assertFalse(atPharmacy(Static.orderController.orders.get(0)).getJSONObject("payback").has("requestAccepted"));
    }

    @Test
    public void sendingReportsOnceWhenAllPicturesAreUpOrWhenTheServerRefuses() throws Exception {
        startWithPharmacy("LND102");
        tap("Neue Vorbestellung");
        tap("Rezept fotografieren");
        menu("Bild aus Album auswählen");
        album(jpeg(800, 600, Color.RED), jpeg(600, 800, Color.GREEN), jpeg(640, 480, Color.BLUE));
        tap("Weiter");
        ArrayList<Integer> reports = new ArrayList<>();
        OrderControllerOrderSentCallback report = new OrderControllerOrderSentCallback() {
            @Override
            public void onCallback(Integer errorCode) {
                reports.add(errorCode);
            }
        };
        // Sends directly through the controller with a recording callback, bypassing the confirm
        // screen.
        OrderData order = Static.orderController.createAndSendOrder(Static.orderController.actualPharmacyInfo, Static.orderController.actualOrderItems, report);
        await(() -> Static.orderController.orders.contains(order) && atPharmacy(order).optInt("status") == 1);
        // Idles a full second with a condition that never holds, giving a late or repeated report
        // time to arrive.
        AppHost.idleUntil(() -> false, 1000);
        // Exactly one report, with code 0, comes after all three pictures are up.
        assertEquals(Arrays.asList(0), reports);

        // The server refuses an order without items.
        Static.orderController.createAndSendOrder(Static.orderController.actualPharmacyInfo, new ArrayList<>(), report);
        await(() -> reports.size() >= 2);
        AppHost.idleUntil(() -> false, 1000);
        // The refused send reports -1 once, and the earlier success is not repeated.
        assertEquals(Arrays.asList(0, -1), reports);
    }

    @Test
    public void ePrescriptionGoesOutWithTheOrder() throws Exception {
        startWithPharmacy("LND102");
        tap("Neue Vorbestellung");
        tap("E-Rezept hinzufügen");
        // The same label leads to the start screen and then to the scanner.
        tap("E-Rezept hinzufügen");
        cameraReady(null);
        // The scanned QR payload carries the e-prescription id.
        scan(BarcodeFormat.QR_CODE, "{\"eprescription\":{\"eprescriptionID\":\"1622aaeb-b022-4374-bac7-b32cbbf01950\"}}");
        await("An Apotheke senden");
        tap("An Apotheke senden");
        // The confirmed scan becomes the order's first item, typed as an e-prescription.
        assertEquals("ePrescription", Static.orderController.actualOrderItems.get(0).type);
        tap("Weiter");
        tap("Vorbestellung absenden");
        await(OpenOrdersActivity.class);
        JSONObject item = atPharmacy(Static.orderController.orders.get(0)).getJSONArray("items").getJSONObject(0);
        assertEquals("ePrescription", item.getString("type"));
        // The patient field comes from the server's record for the scanned id.
        assertEquals("Maria Schneider", item.getJSONObject("ePrescription").getString("patient"));
    }

    @Test
    public void repeatedOrderCopiesItemsButPrescriptionPhotosAndCanBeSent() throws Exception {
        startWithPharmacy("LND102");
        tap("Neue Vorbestellung");
        tap("Text eingeben");
        type(R.id.editText, "Wie immer");
        tap("Speichern");
        tap("Hinzufügen");
        tap("Rezept fotografieren");
        menu("Bild aus Album auswählen");
        album(jpeg(800, 600, Color.RED));
        tap("Hinzufügen");
        tap("Produkt fotografieren oder suchen");
        menu("Produktbild aus Album auswählen");
        album(jpeg(640, 480, Color.BLUE));
        tap("Weiter");
        tap("Vorbestellung absenden");
        Activity orders = await(OpenOrdersActivity.class);
        OrderData first = Static.orderController.orders.get(0);
        StubServerProcess.pharmacy("status", "orderId", "" + first.orderId, "value", "50");
        // Status 50 closes the first order, which offers ordering again.
        await(() -> first.getLastStatus().getNumVal() == 50);

        tap("Erneut bestellen");
        tap("Vorbestellung wiederholen");
        assertTrue(top().findViewById(R.id.copyInfoLayout).isShown());
        // Of the three original items, the prescription photo is not copied, leaving the text and
        // the product photo.
        assertEquals(2, Static.orderController.actualOrderItems.size());
        assertEquals("Wie immer", Static.orderController.actualOrderItems.get(0).text);
        assertEquals("productPhoto", Static.orderController.actualOrderItems.get(1).metaInfoImageType);
        assertSame(orders, back());
        // Long-pressing the order, choosing delete and confirming removes it from the controller's
        // list.
        orders.<LinearLayout>findViewById(R.id.scrollViewLayout).getChildAt(0).performLongClick();
        menu("Bestellung löschen");
        answer("Ja");
        await(() -> !Static.orderController.orders.contains(first));

        back();
        tap("Neue Vorbestellung");
        // The copied items are still the current ones, so the new order is sent with them.
        tap("Weiter");
        tap("Vorbestellung absenden");
        await(OpenOrdersActivity.class);
        OrderData second = Static.orderController.orders.get(0);
        JSONArray items = atPharmacy(second).getJSONArray("items");
        assertEquals(2, items.length());
        assertEquals("Wie immer", items.getJSONObject(0).getString("text"));
        // The product picture copied from the deleted order still counts as uploaded at the
        // pharmacy.
        assertTrue(items.getJSONObject(1).getJSONObject("picture").getBoolean("uploaded"));
    }
}
