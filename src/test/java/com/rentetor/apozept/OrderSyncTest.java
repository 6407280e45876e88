/*
 * Robolectric test that an order sent as text is kept in orders.dat without its text or pharmacy
 * name in plain bytes, and survives a process restart. After the restart the order picks up the
 * pharmacy's message and status sent while the app was down. A finished order that another install
 * deleted at the server is then dropped from memory and from the file at the next login. launch
 * opens the app through its launcher intent, ordersFile reads the raw file, and deleteElsewhere
 * logs a second JsonSocket in with the same token to delete the order.
 */
package com.rentetor.apozept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.LinearLayout;

import com.rentetor.apozept.Activities.OpenOrdersActivity;
import com.rentetor.apozept.Activities.OrderChatActivity;
import com.rentetor.apozept.Controllers.Connection.AppProcess;
import com.rentetor.apozept.Controllers.Files.FileController;
import com.rentetor.apozept.Controllers.Order.OrderData;
import com.rentetor.apozept.JsonSocket.JsonRequestSendMode;
import com.rentetor.apozept.JsonSocket.JsonSocket;
import com.rentetor.apozept.JsonSocket.JsonSocketDelegate;
import com.rentetor.apozept.JsonSocket.JsonSocketResponseCallback;
import com.rentetor.apozept.Views.OpenOrdersPharmacy;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OrderSyncTest {

    static MainActivity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Screens.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return Screens.until(MainActivity.class);
    }

    static String ordersFile() throws Exception {
        // ISO_8859_1 maps each byte to exactly one char, so the encrypted bytes never fail to
        // decode and contains() below checks the raw bytes for plain text.
        return new String(Files.readAllBytes(RuntimeEnvironment.getApplication().getFileStreamPath("orders.dat").toPath()), StandardCharsets.ISO_8859_1);
    }

    /** Another install of the same account (its files restored from a backup) deletes the order at the server. */
    static int deleteElsewhere(String loginToken, int orderId) throws Exception {
        // Answer completes this future with the error code of the deleteOrder reply; get waits at
        // most 10 s and throws TimeoutException if no reply comes.
        CompletableFuture<Integer> deleted = new CompletableFuture<>();
        JsonSocket other = new JsonSocket();
        other.server = "chat-server.example";
        other.port = 3001;
        other.delegate = new JsonSocketDelegate() {
            public void onConnected(JsonSocket socket, Boolean connected) {
                try {
                    // Login goes first on the same connection, and its reply is ignored (Answer
                    // with null); deleteOrder is sent right after it.
                    socket.sendJson("login", new JSONObject().put("loginToken", loginToken), JsonRequestSendMode.CONNECTED, new Answer(null));
                    socket.sendJson("deleteOrder", new JSONObject().put("orderId", orderId), JsonRequestSendMode.CONNECTED, new Answer(deleted));
                } catch (Exception e) {
                    // Completing exceptionally makes get rethrow the failure at once instead of
                    // running into the 10 s timeout.
                    deleted.completeExceptionally(e);
                }
            }

            public void onDisconnected(JsonSocket socket) {
            }
        };
        // JsonSocket is run as a Runnable on its own thread, and the delegate's onConnected is
        // called from there.
        new Thread(other).start();
        try {
            return deleted.get(10, TimeUnit.SECONDS);
        } finally {
            // In finally, the second connection is closed even when the reply timed out or failed.
            other.disconnect(false);
        }
    }

    static class Answer extends JsonSocketResponseCallback {
        final CompletableFuture<Integer> errorCode;

        Answer(CompletableFuture<Integer> errorCode) {
            this.errorCode = errorCode;
        }

        public void onCallback(Integer error, JSONObject data) {
            // A null future marks replies whose code the caller does not need, such as the login
            // above.
            if (errorCode != null) errorCode.complete(error);
        }
    }

    @Test
    public void ordersAreKeptEncryptedAndMatchedWithTheServerAtLogin() throws Exception {
        OrderFlow.sendTextOrder(OrderFlow.choosePharmacy(), "Bitte 1x Ibuprofen 400");
        OrderData sent = Static.orderController.orders.get(0);
        // The order id is passed to the stub server as a string argument.
        String id = "" + sent.orderId;
        assertTrue(ordersFile().length() > 0);
        assertFalse(ordersFile().contains("Ibuprofen"));
        assertFalse(ordersFile().contains("Linden"));

        // the app's process ends; meanwhile the pharmacy writes
        AppProcess.restart();
        // The stub's reply must report pushedTo 0, since the app's process is not running when the
        // pharmacy writes.
        assertTrue(StubServerProcess.pharmacy("text", "orderId", id, "text", "Ihr Medikament ist da.").contains("\"pushedTo\":0"));
        StubServerProcess.pharmacy("status", "orderId", id, "value", "30");

        MainActivity main = launch();
        OrderData kept = Static.orderController.ordersById.get(sent.orderId);
        assertEquals("Bitte 1x Ibuprofen 400", kept.orderItems.get(0).text);
        assertEquals("Linden-Apotheke am Markt", kept.pharmacyInfo.name);
        // Three messages: the order text, the pharmacy's text, and the message for status 30,
        // which rows -2 and -1 of the chat check below.
        AppHost.idleUntil(() -> kept.messages.size() == 3, 10000);
        main.findViewById(R.id.imageTextTileOrderOverview).performClick();
        OpenOrdersActivity open = Screens.until(OpenOrdersActivity.class);
        OpenOrdersPharmacy row = (OpenOrdersPharmacy) ((LinearLayout) open.findViewById(R.id.scrollViewLayout)).getChildAt(0);
        assertTrue(row.dateTextView.getText().toString().endsWith(", 3 Nachrichten"));
        assertEquals("Ware abholbereit", row.statusTextView.getText().toString());
        row.performClick();
        OrderChatActivity chat = Screens.until(OrderChatActivity.class);
        assertEquals("Ihr Medikament ist da.", OrderChatTest.row(chat, -2).chatTextView.getText().toString());
        assertEquals("Ware abholbereit", OrderChatTest.row(chat, -1).chatTextView.getText().toString());

        // a finished order another install deleted goes at the next login, and from orders.dat
        StubServerProcess.pharmacy("status", "orderId", id, "value", "50");
        // The token is read before the restart, because deleteElsewhere needs it to log in as the
        // same account.
        String token = Static.connectionController.loginToken;
        AppProcess.restart();
        // Error code 0 is the success the test requires from the other install's deleteOrder.
        assertEquals(0, deleteElsewhere(token, sent.orderId));
        launch();
        // The deleted order must vanish from both the list and the id map once the app has logged
        // in again.
        AppHost.idleUntil(() -> Static.orderController.orders.isEmpty(), 10000);
        assertTrue(Static.orderController.ordersById.isEmpty());
        // the socket thread writes orders.dat (nonce, then data) just after the order leaves the list
        assertTrue(AppHost.idleUntil(() -> {
            JSONObject saved = FileController.loadEncryptedJson("orders.dat");
            // Only a file that decrypts to an empty orders array counts, so a half-written file
            // that fails to load keeps the wait going.
            return saved != null && saved.optJSONArray("orders").length() == 0;
        }, 5000));
    }
}
