/*
 * Robolectric tests of the open and old order lists. Each row shows the pharmacy, the date with a
 * message count, and the status, and an order reaching status 50 also appears under old orders. A
 * user may cancel an order at status 20 but is refused at 21. Cancelled and finished orders are
 * deleted from the overview or a row's long-press menu, which the tests check against the stub
 * server and orders.dat. Helpers find a screen's row container, press dialog buttons, read the
 * first row's status, walk from the list to an order's overview, and pick long-press menu entries.
 */
package com.rentetor.apozept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentetor.apozept.Activities.BaseActivity;
import com.rentetor.apozept.Activities.OldOrdersActivity;
import com.rentetor.apozept.Activities.OpenOrdersActivity;
import com.rentetor.apozept.Activities.OrderChatActivity;
import com.rentetor.apozept.Activities.OrderOverviewActivity;
import com.rentetor.apozept.Controllers.Files.FileController;
import com.rentetor.apozept.Controllers.Order.OrderData;
import com.rentetor.apozept.Views.OpenOrdersPharmacy;
import com.rentetor.apozept.Views.StandardHeader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    /**
     * Every list screen used here keeps its rows, or its empty-list text, in this layout.
     */
    static LinearLayout list(BaseActivity screen) {
        return screen.findViewById(R.id.scrollViewLayout);
    }

    /** Clicks the button of the dialog the app just showed. */
    static void answer(int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    @Test
    public void openOrdersShowPharmacyDateStatusAndUnreadCountAndOldOrdersTheFinishedOnes() throws Exception {
        MainActivity main = OrderFlow.choosePharmacy();
        main.findViewById(R.id.imageTextTileOrderOverview).performClick();
        OpenOrdersActivity open = Screens.until(OpenOrdersActivity.class);
        // With no orders, the first child is the placeholder text view rather than an order row.
        assertSame(open.findViewById(R.id.noOrdersTextView), list(open).getChildAt(0));
        open.onBackPressed();

        open = OrderFlow.sendTextOrder(Screens.until(MainActivity.class), "Bitte 1x Ibuprofen 400");
        OrderData order = Static.orderController.orders.get(0);
        OpenOrdersPharmacy row = (OpenOrdersPharmacy) list(open).getChildAt(0);
        assertEquals(1, list(open).getChildCount());
        assertEquals("Linden-Apotheke am Markt", row.nameTextView.getText().toString());
        // One message, which is the order text itself.
        assertEquals(MainController.openOrdersDateFormat.format(order.timestamp) + ", 1 Nachricht", row.dateTextView.getText().toString());
        assertEquals("Auftrag erhalten", row.statusTextView.getText().toString());

        ((StandardHeader) open.findViewById(R.id.header)).getRightButton().performClick();
        OldOrdersActivity old = Screens.until(OldOrdersActivity.class);
        assertEquals("Sie haben keine abgeschlossenen Bestellungen.", ((TextView) list(old).getChildAt(0)).getText().toString());

        StubServerProcess.pharmacy("status", "orderId", "" + order.orderId, "value", "50");
        // Status 50 puts the order under old orders; the wait ends when a row replaces the
        // placeholder, or after 5000 ms.
        AppHost.idleUntil(() -> list(old).getChildAt(0) instanceof OpenOrdersPharmacy, 5000);
        assertEquals("Bestellung abgeschlossen", ((OpenOrdersPharmacy) list(old).getChildAt(0)).statusTextView.getText().toString());
        old.onBackPressed();
        open = Screens.until(OpenOrdersActivity.class);
        row = (OpenOrdersPharmacy) list(open).getChildAt(0);
        // Two messages: the order text plus the status-50 message; the finished order still
        // appears among the open orders too.
        assertTrue(row.dateTextView.getText().toString().endsWith(", 2 Nachrichten"));
        assertEquals("Bestellung abgeschlossen", row.statusTextView.getText().toString());
    }

    static String status(OpenOrdersActivity open) {
        return ((OpenOrdersPharmacy) list(open).getChildAt(0)).statusTextView.getText().toString();
    }

    /** From the open orders, through the order's chat and "my order": its overview. */
    static OrderOverviewActivity overview(OpenOrdersActivity open) throws Exception {
        // The first row opens the order's chat, and the chat's first row opens the order overview.
        list(open).getChildAt(0).performClick();
        list(Screens.until(OrderChatActivity.class)).getChildAt(0).performClick();
        return Screens.until(OrderOverviewActivity.class);
    }

    @Test
    public void anOrderUpToStatus20IsCancelledAndAFinishedOneDeletedFromTheOverviewAndTheListsMenus() throws Exception {
        OpenOrdersActivity open = OrderFlow.sendTextOrder(OrderFlow.choosePharmacy(), "Bitte 1x Ibuprofen 400");
        OrderData first = Static.orderController.orders.get(0);
        StubServerProcess.pharmacy("status", "orderId", "" + first.orderId, "value", "20");
        // At status 20 the row reads "Bestellung entgegengenommen", a status at which cancelling
        // is still offered.
        AppHost.idleUntil(() -> status(open).equals("Bestellung entgegengenommen"), 5000);

        OrderOverviewActivity overview = overview(open);
        Button cancel = overview.findViewById(R.id.cancelButton);
        assertEquals("Bestellung stornieren", cancel.getText().toString());
        cancel.performClick();
        // Confirms the cancel question; the app then returns to the order's chat.
        answer(DialogInterface.BUTTON_POSITIVE);
        OrderChatActivity chat = Screens.until(OrderChatActivity.class);
        StandardHeader header = chat.findViewById(R.id.header);
        AppHost.idleUntil(() -> header.infoTextView.getText().toString().equals("Vorgang abgebrochen (User)"), 5000);
        assertEquals("Vorgang abgebrochen (User)", header.infoTextView.getText().toString());
        // A user cancel leaves status 62 on the server.
        assertTrue(StubServerProcess.pharmacy("show", "orderId", "" + first.orderId).contains("\"status\": 62"));

        chat.onBackPressed();
        ((StandardHeader) Screens.until(OpenOrdersActivity.class).findViewById(R.id.header)).getRightButton().performClick();
        OldOrdersActivity old = Screens.until(OldOrdersActivity.class);
        menu(list(old).getChildAt(0), "Bestellung löschen");
        answer(DialogInterface.BUTTON_POSITIVE);
        AppHost.idleUntil(() -> list(old).getChildAt(0) instanceof TextView, 5000);
        assertTrue(list(old).getChildAt(0) instanceof TextView);
        assertTrue(Static.orderController.orders.isEmpty());
        // Deleting marks the order deletedByUser at the server, and the app's list becomes empty.
        assertTrue(StubServerProcess.pharmacy("show", "orderId", "" + first.orderId).contains("\"deletedByUser\": true"));

        // an order the pharmacy has ordered goods for (21) is not cancelled; once done (50) it is deleted
        old.onBackPressed();
        Screens.until(OpenOrdersActivity.class).onBackPressed();
        OpenOrdersActivity again = OrderFlow.sendTextOrder(Screens.until(MainActivity.class), "Nasenspray");
        String second = "" + Static.orderController.orders.get(0).orderId;
        StubServerProcess.pharmacy("status", "orderId", second, "value", "21");
        AppHost.idleUntil(() -> status(again).equals("Ware bestellt"), 5000);
        // At status 21 the cancel entry is refused with a dialog instead of being carried out.
        menu(list(again).getChildAt(0), "Bestellung stornieren");
        Dialog refused = ShadowDialog.getLatestDialog();
        assertEquals("Eine Stornierung ist bei einer aktiven Vorbestellung nicht möglich", ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        // The overview hides its cancel button at status 21, and the server keeps status 21.
        assertEquals(View.GONE, overview(again).findViewById(R.id.cancelButton).getVisibility());
        assertTrue(StubServerProcess.pharmacy("show", "orderId", second).contains("\"status\": 21"));

        StubServerProcess.pharmacy("status", "orderId", second, "value", "50");
        Screens.until(OrderOverviewActivity.class).onBackPressed();
        Screens.until(OrderChatActivity.class).onBackPressed();
        overview = overview(Screens.until(OpenOrdersActivity.class));
        // Once the order reaches 50, the same button reads "Bestellung löschen" and deletes the
        // order instead of cancelling it.
        assertEquals("Bestellung löschen", ((Button) overview.findViewById(R.id.cancelButton)).getText().toString());
        overview.findViewById(R.id.cancelButton).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(list(Screens.until(OpenOrdersActivity.class)).getChildAt(0) instanceof TextView);
        // Deletion also rewrites orders.dat with an empty orders array.
        assertEquals(0, FileController.loadEncryptedJson("orders.dat").getJSONArray("orders").length());
    }

    /** Long-presses a row and picks an entry of its context menu. */
    static void menu(View row, String entry) {
        // performLongClick returns true only if a listener handled the press, which here means the
        // context menu was shown.
        assertTrue(row.performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (menu.getListView().getAdapter().getItem(i).toString().equals(entry)) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        // Reached only when no entry text equals the one asked for.
        throw new AssertionError("no menu entry " + entry);
    }
}
