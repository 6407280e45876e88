/*
 * Robolectric tests that take a new user to the home screen with NewUser.home and check its tiles
 * for two pharmacies. Each tile is clicked by label or by id, and NewUser.follow then starts every
 * screen the app queued, so the test compares the class of whichever screen ends on top. The first
 * test also sends a text order and has StubServerProcess.pharmacy post a message to it, then waits
 * for the order tile's unread count to rise by one.
 */
package com.rentetor.apozept;

import static com.rentetor.apozept.NewUser.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.rentetor.apozept.Activities.EPrescriptionOverviewActivity;
import com.rentetor.apozept.Activities.HelpActivity;
import com.rentetor.apozept.Activities.MyPharmacyActivity;
import com.rentetor.apozept.Activities.NewOrderActivity;
import com.rentetor.apozept.Activities.OpenOrdersActivity;
import com.rentetor.apozept.Activities.PaybackOverviewLindaActivity;
import com.rentetor.apozept.Activities.ProductDetailActivity;
import com.rentetor.apozept.Views.ImageTextTile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void tilesOpenTheirScreensAndShowProductOfTheMonthAndUnreadMessages() throws Exception {
        Activity home = home("LND102");
        // Each tap drains the queue of started intents, so the next tap on the same home screen
        // sees only what its own click asked for.
        assertEquals(NewOrderActivity.class, tap(home, "Neue Vorbestellung").getClass());
        assertEquals(OpenOrdersActivity.class, tap(home, "Meine Bestellungen").getClass());
        assertEquals(PaybackOverviewLindaActivity.class, tap(home, "PAYBACK").getClass());
        assertEquals(EPrescriptionOverviewActivity.class, tap(home, "E-Rezepte").getClass());
        assertEquals(HelpActivity.class, tap(home, "Hilfe & Info").getClass());
        home.findViewById(R.id.imageTextTileMyPharmacy).performClick();
        assertEquals(MyPharmacyActivity.class, follow(home).getClass());

        ImageTextTile product = home.findViewById(R.id.imageTextTileHealth);
        // For LND102 the health tile is shown as product of the month and the affiliate tile is
        // gone; the second test expects the health tile gone for LND201.
        assertEquals(View.GONE, home.findViewById(R.id.imageTextTileDigitalAffiliate).getVisibility());
        assertEquals(View.VISIBLE, product.getVisibility());
        assertEquals("PRODUKT DES\nMONATS", product.title.getText().toString());
        assertNotNull(((BitmapDrawable) product.imageOverlay.getDrawable()).getBitmap());
        product.performClick();
        Activity detail = follow(home);
        assertEquals(ProductDetailActivity.class, detail.getClass());
        assertTrue(detail.getIntent().getBooleanExtra("isPom", false));
        await(() -> detail.findViewById(R.id.addButton).getVisibility() == View.VISIBLE);

        order(tap(home, "Neue Vorbestellung"), "Bitte eine Packung Nasenspray");
        ImageTextTile orders = home.findViewById(R.id.imageTextTileOrderOverview);
        // back calls onResume on the home screen, as the system would once the screens above it
        // close, so the tile can show the new count.
        back(home);
        int unread = Static.orderController.orders.get(0).newMessageCount;
        assertEquals(String.valueOf(unread), orders.newMessageTextView.getText().toString());
        StubServerProcess.pharmacy("text", "orderId", "" + Static.orderController.orders.get(0).orderId, "text", "Ihre Bestellung liegt bereit.");
        // Waits, for up to 15000 ms, until the tile shows one more than the baseline read above,
        // e.g. "3" when it showed "2".
        await(() -> String.valueOf(unread + 1).equals(orders.newMessageTextView.getText().toString()));
        assertEquals(View.VISIBLE, orders.newMessageCountLayout.getVisibility());
    }

    @Test
    public void webShopTileOpensThePharmacysShop() throws Exception {
        Activity home = home("LND201");
        assertEquals(View.GONE, home.findViewById(R.id.imageTextTileHealth).getVisibility());
        // click rather than tap: the shop opens outside the app, so its intent is read straight
        // from the queue instead of being started.
        click(home, "Webshop");
        Intent shop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("https://shop.stadt-apotheke.example", shop.getDataString());
    }
}
