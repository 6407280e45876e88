/*
 * Exercises the order chat against the stub pharmacy server, with the test acting as both the user
 * and the pharmacy. Each test builds a new user and a sent text order through OrderFlow, then
 * opens that order's chat from the open orders list. StubServerProcess.pharmacy commands stand in
 * for the pharmacy. The static helpers read rows, header text, overlay banners and QR codes back
 * from the views. AppHost.idleUntil waits for uploads and pushed messages before the assertions
 * compare the screens with what the stub server reports.
 */
package com.rentetor.apozept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.rentetor.apozept.Activities.OpenOrdersActivity;
import com.rentetor.apozept.Activities.OrderChatActivity;
import com.rentetor.apozept.Activities.OrderOverviewActivity;
import com.rentetor.apozept.Activities.PickupCodeActivity;
import com.rentetor.apozept.Activities.ShowLargeImageActivity;
import com.rentetor.apozept.Controllers.Order.OrderData;
import com.rentetor.apozept.Controllers.Order.OrderMessageType;
import com.rentetor.apozept.Views.ChatRow;
import com.rentetor.apozept.Views.NotificationView;
import com.rentetor.apozept.Views.OpenOrdersPharmacy;
import com.rentetor.apozept.Views.StandardHeader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;

/**
 * Native graphics gives bitmaps real pixels, which the JPEG compression, the image sizes and the
 * QR decoding below all depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderChatTest {

    static OrderChatActivity openChat() throws Exception {
        // FileProvider keeps the files folder of the test that used it first; each test has its own
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // choosePharmacy restarts the app process and the stub server, so the chat opened here
        // belongs to a fresh user and the order just sent.
        return chat(OrderFlow.sendTextOrder(OrderFlow.choosePharmacy(), "Bitte 1x Ibuprofen 400"));
    }

    /**
     * Taps the first row of the open orders list; with a single order sent, that row is the
     * order's pharmacy entry.
     */
    static OrderChatActivity chat(OpenOrdersActivity open) throws Exception {
        ((LinearLayout) open.findViewById(R.id.scrollViewLayout)).getChildAt(0).performClick();
        return Screens.until(OrderChatActivity.class);
    }

    /** The chat's rows; a negative index counts from the newest (a note on opening hours may follow them). */
    static ChatRow row(OrderChatActivity chat, int index) {
        LinearLayout rows = chat.findViewById(R.id.scrollViewLayout);
        // When the last child is not a ChatRow it is the trailing note, so it is left out of the
        // count. Example: five children with a note last give a count of 4, so index -1 picks
        // child 3, the newest row. A non-negative index is used unchanged.
        int count = rows.getChildCount() - (rows.getChildAt(rows.getChildCount() - 1) instanceof ChatRow ? 0 : 1);
        return (ChatRow) rows.getChildAt(index < 0 ? count + index : index);
    }

    static String text(View view, int id) {
        // An id of 0 means the given view is itself the TextView; any other id is looked up below
        // it.
        return ((TextView) (id == 0 ? view : view.findViewById(id))).getText().toString();
    }

    static String header(Activity screen) {
        // The header's info text is where the chat and overview screens show the order's status.
        return ((StandardHeader) screen.findViewById(R.id.header)).infoTextView.getText().toString();
    }

    /**
     * Builds the name/value list the stub expects, with the order id first. For example,
     * ("status", order, "value", "30") becomes "status", "orderId", "<id>", "value", "30". The
     * reply is returned as text, and for "show" it is the order's JSON, which callers search by
     * substring.
     */
    static String pharmacy(String command, OrderData order, String... params) throws Exception {
        String[] all = new String[params.length + 2];
        all[0] = "orderId";
        all[1] = "" + order.orderId;
        System.arraycopy(params, 0, all, 2, params.length);
        return StubServerProcess.pharmacy(command, all);
    }

    static Bitmap shown(ImageView view) {
        // Only works when the view holds a BitmapDrawable; any other drawable raises
        // ClassCastException.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /**
     * Produces real JPEG bytes of a solid blue picture at the given size, compressed at quality
     * 90, for camera files and album streams.
     */
    static byte[] jpeg(int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Taps the chat's picture button and picks camera (0) or album (1). */
    static void pictureFrom(OrderChatActivity chat, int choice) {
        chat.findViewById(R.id.sendImageButton).performClick();
        // The picture button opens a list dialog; the index chooses its item.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(choice);
    }

    @Test
    public void theChatShowsTheMessagesAndSendsTextsAndPictures() throws Exception {
        OrderChatActivity chat = openChat();
        OrderData order = chat.orderData;
        // A fresh chat starts with two rows: the order itself, then the receipt status.
        assertEquals("Meine Bestellung", row(chat, 0).chatTextView.getText().toString());
        assertEquals("Auftrag erhalten", row(chat, 1).chatTextView.getText().toString());

        ((EditText) chat.findViewById(R.id.editText)).setText("Geht es auch schneller?");
        chat.findViewById(R.id.sendTextButton).performClick();
        assertEquals("", text(chat.findViewById(R.id.editText), 0));
        ChatRow sent = row(chat, -1);
        assertEquals("Geht es auch schneller?", sent.chatTextView.getText().toString());
        // A sent text is first drawn in the uploading colour and turns to the user colour only
        // once the server has taken it, so the colour shows upload progress.
        assertEquals(chat.getColor(R.color.colorChatTextUploading), sent.chatTextView.getCurrentTextColor());
        AppHost.idleUntil(() -> sent.chatTextView.getCurrentTextColor() == chat.getColor(R.color.colorChatUser), 5000);
        assertEquals(chat.getColor(R.color.colorChatUser), sent.chatTextView.getCurrentTextColor());
        // The two opening rows hold positions 0 and 1, so the first user message gets position 2.
        assertEquals(2, sent.orderMessage.pos);
        // The substring check depends on the stub writing one space after each colon.
        assertTrue(pharmacy("show", order).contains("\"text\": \"Geht es auch schneller?\""));

        // a photo from the camera (it writes the file it was given), then a picture from the album
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        pictureFrom(chat, 0);
        Files.write(new File(chat.getExternalFilesDirs(null)[0], "cameraPic.jpg").toPath(), jpeg(800, 600));
        // The camera reply carries no data intent; the app is expected to read the file it pointed
        // the camera at.
        Screens.answer(Activity.RESULT_OK, null);
        // The loading view stays visible while the picture uploads and goes away when the upload
        // is done.
        assertEquals(View.VISIBLE, row(chat, -1).chatLoadingView.getVisibility());
        AppHost.idleUntil(() -> row(chat, -1).chatLoadingView.getVisibility() == View.GONE, 10000);
        assertEquals(3, row(chat, -1).orderMessage.pos);

        pictureFrom(chat, 1);
        Uri picture = Uri.parse("content://media/external/images/media/7");
        // The shadow content resolver serves these bytes for the album address handed back in the
        // result intent.
        shadowOf(chat.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(jpeg(800, 600)));
        Screens.answer(Activity.RESULT_OK, new Intent().setData(picture));
        // Both conditions are needed: until the album picture's row appears, the newest row is
        // still the camera picture, whose loading view is already gone.
        AppHost.idleUntil(() -> row(chat, -1).orderMessage.pos == 4 && row(chat, -1).chatLoadingView.getVisibility() == View.GONE, 10000);
        ChatRow image = row(chat, -1);
        assertEquals(OrderMessageType.PICTURE, image.orderMessage.type);
        assertEquals(View.GONE, image.chatLoadingView.getVisibility());
        String atPharmacy = pharmacy("show", order);
        // Splitting on a pattern yields one more part than there are matches. This shows both
        // pictures reached the pharmacy and both are marked uploaded.
        assertEquals(2, atPharmacy.split("\"type\": \"PICTURE\"").length - 1);
        assertEquals(2, atPharmacy.split("\"uploaded\": true").length - 1);

        image.chatImageView.performClick();
        ShowLargeImageActivity large = Screens.until(ShowLargeImageActivity.class);
        Bitmap big = shown(large.findViewById(R.id.imageViewLargeImage));
        // The large view's bitmap must match the size stored at the pharmacy; the expected text
        // follows the stub's JSON indentation.
        assertTrue(atPharmacy.contains("\"width\": " + big.getWidth() + ",\n        \"height\": " + big.getHeight()));
        large.onBackPressed();
        // Back returns to the chat, and the first row, the order itself, opens the overview for
        // that same OrderData instance.
        row(Screens.until(OrderChatActivity.class), 0).performClick();
        assertSame(order, Screens.until(OrderOverviewActivity.class).orderData);
    }

    @Test
    public void aPhotoAfterAllowingTheCameraGoesOutOnceAlsoWhenTheChatIsMadeAnewMeanwhile() throws Exception {
        OrderChatActivity chat = openChat();
        chat.findViewById(R.id.sendImageButton).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Calls the permission callback directly with request code 1, as the system would after
        // the user allows the camera.
        chat.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        // getNextStartedActivityForResult removes what it returns. The next call therefore sees
        // the camera intent started by the menu choice.
        assertNotEquals(Intent.ACTION_CHOOSER, shadowOf(chat).getNextStartedActivityForResult().intent.getAction()); // no album, only the menu
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Recreating the chat while the camera is open leaves the result to be delivered to the
        // new instance.
        Screens.turn(); // made anew while the camera is open
        OrderChatActivity anew = (OrderChatActivity) Screens.top();
        Files.write(new File(anew.getExternalFilesDirs(null)[0], "cameraPic.jpg").toPath(), jpeg(800, 600));
        // this camera also hands back the address it wrote to
        anew.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        AppHost.idleUntil(() -> row(anew, -1).chatLoadingView.getVisibility() == View.GONE, 10000);
        // Exactly one picture at the pharmacy shows the photo was not uploaded twice.
        assertEquals(1, pharmacy("show", anew.orderData).split("\"type\": \"PICTURE\"").length - 1);
    }

    /** The banner the app lays over its screen for a pharmacy message, or null. */
    static NotificationView banner(Activity screen) {
        // Searches every view the shadow window manager holds, because the banner is added as a
        // window over the screen rather than into its layout.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(screen.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (v instanceof NotificationView) return (NotificationView) v;
        }
        return null;
    }

    @Test
    public void pharmacyMessagesShowInTheOpenChatAsBannerElsewhereAndAsNotificationInTheBackground() throws Exception {
        OrderFlow.choosePharmacy();
        // The MainActivity returned by choosePharmacy has been replaced, so the current one is
        // fetched again before ordering.
        Screens.turn(); // the home screen is made anew
        OrderChatActivity chat = chat(OrderFlow.sendTextOrder(Screens.until(MainActivity.class), "Bitte 1x Ibuprofen 400"));
        OrderData order = chat.orderData;
        AppHost.idleUntil(() -> banner(chat) == null, 10000); // the banner on the order's receipt (status 1) goes
        pharmacy("text", order, "text", "Ihr Medikament ist bestellt.");
        // A pharmacy text arrives as the newest row, labelled with the pharmacy's name followed by
        // a colon.
        AppHost.idleUntil(() -> row(chat, -1).chatTextView.getText().toString().equals("Ihr Medikament ist bestellt."), 5000);
        assertEquals("Linden-Apotheke am Markt:", row(chat, -1).nameTextView.getText().toString());
        // Status 30 adds a status row and sets the header, while the open chat shows no banner for
        // its own order.
        pharmacy("status", order, "value", "30");
        AppHost.idleUntil(() -> row(chat, -1).chatTextView.getText().toString().equals("Ware abholbereit"), 5000);
        assertEquals("Ware abholbereit", header(chat));
        assertNull(banner(chat));

        chat.onBackPressed();
        OpenOrdersActivity open = Screens.until(OpenOrdersActivity.class);
        // The open orders list shows the same latest status for the order.
        assertEquals("Ware abholbereit", ((OpenOrdersPharmacy) ((LinearLayout) open.findViewById(R.id.scrollViewLayout)).getChildAt(0)).statusTextView.getText().toString());
        pharmacy("text", order, "text", "Bitte Rezept mitbringen");
        AppHost.idleUntil(() -> banner(open) != null, 5000);
        assertEquals("Linden-Apotheke am Markt", text(banner(open), R.id.pharmacyTextView));
        assertEquals("Bitte Rezept mitbringen", text(banner(open), R.id.textTextView));
        long shownAt = System.currentTimeMillis();
        AppHost.idleUntil(() -> banner(open) == null, 10000);
        assertNull(banner(open));
        // The banner removes itself, measured here to stay longer than three seconds of wall-clock
        // time.
        assertTrue(System.currentTimeMillis() - shownAt > 3000);
        pharmacy("text", order, "text", "Sind Sie noch da?");
        AppHost.idleUntil(() -> banner(open) != null, 5000);
        // Tapping the banner opens the chat of the order it belongs to.
        banner(open).performClick();
        assertSame(order, Screens.until(OrderChatActivity.class).orderData);

        Screens.hidden(); // the user goes to the phone's home screen
        pharmacy("status", order, "value", "50");
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // With the app in the background, status 50 is announced as a system notification instead
        // of a banner.
        AppHost.idleUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty(), 5000);
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Neue Nachricht zu deiner Bestellung", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Firing the notification's content intent reopens that order's chat, whose header now
        // shows the closed status.
        n.contentIntent.send();
        OrderChatActivity reopened = Screens.until(OrderChatActivity.class);
        assertSame(order, reopened.orderData);
        assertEquals("Bestellung abgeschlossen", header(reopened));
    }

    /** What a scanner reads from the QR code an image view shows. */
    static String qr(ImageView view) throws Exception {
        // Copies the ARGB pixels into a ZXing luminance source and decodes it as a QR code; if no
        // code is found, ZXing throws and the test fails.
        Bitmap b = shown(view);
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels)))).getText();
    }

    @Test
    public void aPickupCodeShowsInTheChatAndTheOrderOverviewAndAsQrCode() throws Exception {
        OrderChatActivity chat = openChat();
        // The stub posts a pickup message carrying a code, a local pickup time and a price.
        pharmacy("pickup", chat.orderData, "code", "A7K2", "time", "2030-05-06T17:30", "price", "12.5");
        AppHost.idleUntil(() -> row(chat, -1).orderMessage.type == OrderMessageType.PICKUPCODE, 5000);
        ChatRow pickup = row(chat, -1);
        // The price 12.5 is shown in German form with a comma and two decimals.
        assertTrue(pickup.chatTextView.getText().toString().contains("Abholcode: A7K2, Betrag: 12,50 €"));
        // The code is decoded from the rendered image itself, not read from a field.
        assertEquals("A7K2", qr(pickup.pickupCodeImageView));
        pickup.pickupCodeZoom.performClick();
        PickupCodeActivity code = Screens.until(PickupCodeActivity.class);
        assertEquals("A7K2", qr(code.findViewById(R.id.qrCodeImageView)));
        code.onBackPressed();

        row(Screens.until(OrderChatActivity.class), -1).performClick();
        OrderOverviewActivity overview = Screens.until(OrderOverviewActivity.class);
        // The pickup time is read as Berlin local time. The expected text uses the app's own
        // chatDateFormat, so the check does not depend on the chosen pattern.
        Date at = Date.from(LocalDateTime.parse("2030-05-06T17:30").atZone(ZoneId.of("Europe/Berlin")).toInstant());
        assertEquals(MainController.chatDateFormat.format(at), text(overview.getWindow().getDecorView(), R.id.pickupTimeTextView));
        assertEquals("12,50 €", text(overview.getWindow().getDecorView(), R.id.priceTextView));
        assertEquals("A7K2", text(overview.getWindow().getDecorView(), R.id.pickupCodeTextView));
        // The overview's own link opens the same QR screen.
        overview.findViewById(R.id.showPickupCodeTextView).performClick();
        assertEquals("A7K2", qr(Screens.until(PickupCodeActivity.class).findViewById(R.id.qrCodeImageView)));
    }
}
