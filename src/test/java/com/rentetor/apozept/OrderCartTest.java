/*
 * Robolectric tests for building a pre-order, run with native graphics so JPEG pixels are really
 * encoded and decoded, and with OrderUser's camera and gallery shadows. The OrderUser helpers move
 * through the new-order screens by label while items collect in the order controller's cart. Each
 * test then checks the cart from three sides: the item list, the rows shown on the overview, and
 * for pictures the encrypted file stored per item.
 */
package com.rentetor.apozept;

import static com.rentetor.apozept.OrderUser.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.rentetor.apozept.Activities.EnterTextActivity;
import com.rentetor.apozept.Activities.NewOrderConfirmActivity;
import com.rentetor.apozept.Activities.NewOrderOverviewActivity;
import com.rentetor.apozept.Activities.ScannedProductActivity;
import com.rentetor.apozept.Controllers.Files.FileController;
import com.rentetor.apozept.Controllers.Order.OrderItem;
import com.rentetor.apozept.Views.OrderItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

/** Building an order: photos, album, text, product search and scan, and the cart. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {OrderUser.PhoneCamera.class, OrderUser.PhoneGallery.class})
public class OrderCartTest {

    // Returns the controller's list itself, so each call sees the items as they are now.
    static ArrayList<OrderItem> cart() {
        return Static.orderController.actualOrderItems;
    }

    /** The cart's rows as shown. */
    static OrderItemView row(int i) {
        // Reads the i-th child of the scroll layout on the top screen, so the overview must be on
        // top when it is called.
        return (OrderItemView) top().<LinearLayout>findViewById(R.id.scrollViewLayout).getChildAt(i);
    }

    /** The row shows a picture of this colour (as near as JPEG keeps it). */
    static void shows(int color, OrderItemView row) {
        shows(color, ((BitmapDrawable) row.imageView.getDrawable()).getBitmap());
    }

    static void shows(int color, Bitmap b) {
        // Only the centre pixel is compared.
        int shown = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        // The summed difference of the three channels must stay under 24, e.g. a shown (250, 3, 2)
        // against red (255, 0, 0) gives 5 + 3 + 2 = 10 and passes.
        assertTrue(Math.abs(Color.red(shown) - Color.red(color)) + Math.abs(Color.green(shown) - Color.green(color)) + Math.abs(Color.blue(shown) - Color.blue(color)) < 24);
    }

    /** The picture stored for an item: not readable as it is, and a JPEG under the item's own key. */
    static Bitmap stored(OrderItem item) {
        byte[] file = FileController.loadFile(item.fileName);
        // The file must not decode as it is, which shows it is stored encrypted; it is then
        // decrypted with this item's own key and IV.
        assertNull(BitmapFactory.decodeByteArray(file, 0, file.length));
        byte[] plain = Static.securityController.decryptWithAesKey(item.aesKey, item.iv, file);
        return BitmapFactory.decodeByteArray(plain, 0, plain.length);
    }

    @Test
    public void photosOfPrescriptionAndProductGoIntoTheCartEncrypted() throws Exception {
        startWithPharmacy("LND101");
        tap("Neue Vorbestellung");
        tap("Rezept fotografieren");
        menu("Foto aufnehmen");
        // The blue picture is handed to the camera before the capture tap, so that tap produces
        // it.
        cameraReady(jpeg(1200, 900, Color.BLUE));
        // After one capture the overview is already on top.
        assertTrue(tap("Foto aufnehmen") instanceof NewOrderOverviewActivity);
        tap("Hinzufügen");
        tap("Produkt fotografieren oder suchen");
        menu("Produkt fotografieren");
        cameraReady(jpeg(1200, 900, Color.RED));
        tap("Foto aufnehmen");

        assertEquals(2, cart().size());
        assertEquals("prescriptionPhoto", cart().get(0).metaInfoImageType);
        assertEquals("productPhoto", cart().get(1).metaInfoImageType);
        shows(Color.BLUE, row(0));
        shows(Color.RED, row(1));
        // stored decrypts first, so the sizes checked are those of the decrypted JPEG.
        Bitmap photo = stored(cart().get(0));
        assertEquals(900, photo.getWidth());
        assertEquals(600, photo.getHeight());
    }

    @Test
    public void albumAddsOnePictureItemPerImage() throws Exception {
        startWithPharmacy("LND101");
        tap("Neue Vorbestellung");
        tap("Rezept fotografieren");
        menu("Bild aus Album auswählen");
        // Two album images give two items, in the order given.
        album(jpeg(800, 600, Color.RED), jpeg(600, 800, Color.GREEN));
        tap("Hinzufügen");
        tap("Produkt fotografieren oder suchen");
        menu("Produktbild aus Album auswählen");
        album(jpeg(640, 480, Color.BLUE));

        assertEquals(3, cart().size());
        shows(Color.RED, row(0));
        shows(Color.GREEN, row(1));
        shows(Color.BLUE, row(2));
        // The second album image keeps the prescription type of the menu it came from, while the
        // third comes from the product menu.
        assertEquals("prescriptionPhoto", cart().get(1).metaInfoImageType);
        assertEquals("productPhoto", cart().get(2).metaInfoImageType);
        // Both prescription pictures, 800 and 600 pixels wide in the album, are expected stored
        // 1200 wide.
        assertEquals(1200, stored(cart().get(0)).getWidth());
        assertEquals(1200, stored(cart().get(1)).getWidth());
    }

    @Test
    public void textIsAddedAndEditedFromTheCart() throws Exception {
        startWithPharmacy("LND101");
        tap("Neue Vorbestellung");
        tap("Text eingeben");
        // Saving with no text is expected to leave the editor on top.
        assertTrue(tap("Speichern") instanceof EnterTextActivity);
        type(R.id.editText, "Bitte 2x Nasenspray");
        tap("Speichern");
        assertEquals("Bitte 2x Nasenspray", row(0).textView.getText().toString());

        assertTrue(tap("Bitte 2x Nasenspray") instanceof EnterTextActivity);
        // Recreating the editor stands for a rotation; the typed text must survive it.
        stack.get(stack.size() - 1).recreate(); // the phone is turned while editing
        assertEquals("Bitte 2x Nasenspray", top().<TextView>findViewById(R.id.editText).getText().toString());
        type(R.id.editText, "Bitte 3x Nasenspray");
        tap("Speichern");
        // Editing replaces the item rather than adding one.
        assertEquals(1, cart().size());
        assertEquals("Bitte 3x Nasenspray", row(0).textView.getText().toString());
    }

    @Test
    public void productSearchListsMatchesAndAddsTheChosenAmount() throws Exception {
        startWithPharmacy("LND101");
        tap("Neue Vorbestellung");
        tap("Produkt suchen");
        LinearLayout list = top().findViewById(R.id.productsLinearLayout);
        type(R.id.productTextView, "Ibu");
        // The condition is never true, so this simply idles the app for 500 ms; "Ibu" is expected
        // to list nothing while "Ibup" lists one match.
        AppHost.idleUntil(() -> false, 500);
        assertEquals(0, list.getChildCount());
        type(R.id.productTextView, "Ibup");
        await(() -> list.getChildCount() == 1);
        type(R.id.productTextView, "Ibupr");
        // After going back to "Ibu" before the "Ibupr" answer came, the list must stay empty even
        // after that answer had time to arrive.
        type(R.id.productTextView, "Ibu"); // before the answer for "Ibupr" came
        AppHost.idleUntil(() -> false, 1000);
        assertEquals(0, list.getChildCount());
        type(R.id.productTextView, "Xyzzy");
        // The Done action on an unknown name is expected to show the error layout, which OK
        // closes.
        top().<TextView>findViewById(R.id.productTextView).onEditorAction(EditorInfo.IME_ACTION_DONE);
        await(() -> top().findViewById(R.id.errorMessageLayout).isShown());
        tap("OK");

        type(R.id.productTextView, "Amoxicillin");
        await("Amoxicillin 1000 mg Filmtabletten");
        Activity detail = tap("Amoxicillin 1000 mg Filmtabletten");
        // A prescription-only product shows its notice and no add button.
        await(() -> detail.findViewById(R.id.prescriptionOnlyViewLayout).isShown());
        assertFalse(detail.findViewById(R.id.addButton).isShown());
        back();
        type(R.id.productTextView, "Ibuprofen");
        await("Ibuprofen 400 mg Filmtabletten");
        tap("Ibuprofen 400 mg Filmtabletten");
        await(() -> top().findViewById(R.id.addButton).isShown());
        // The detail page is checked through the HTML last loaded into the WebView.
        assertTrue(shadowOf((WebView) top().findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("<h2>Ibuprofen 400 mg Filmtabletten</h2>"));
        tap("+");
        tap("+");
        tap("−");
        assertEquals("2", top().<TextView>findViewById(R.id.quantityTextView).getText().toString());
        tap("Zur Vorbestellung hinzufügen");

        assertEquals("Ibuprofen 400 mg Filmtabletten", row(0).productNameTextView.getText().toString());
        assertEquals("PZN: 10165699", row(0).productPznTextView.getText().toString());
        assertEquals("2", row(0).quantityTextView.getText().toString());
    }

    @Test
    public void scannedProductIsShownAndAddedAnUnknownCodeIsNot() throws Exception {
        startWithPharmacy("LND101");
        tap("Neue Vorbestellung");
        tap("Produkt fotografieren");
        menu("Produkt fotografieren");
        // No picture is given here; the product comes from the scanned barcode instead.
        cameraReady(null);
        scan(BarcodeFormat.EAN_13, "4150000003030");
        Activity product = await(ScannedProductActivity.class);
        assertEquals("Meerwasser Nasenspray", product.<TextView>findViewById(R.id.nameTextView).getText().toString());
        assertEquals("kurzfristig verfügbar", product.<TextView>findViewById(R.id.availabilityTextView).getText().toString());
        assertEquals("5.90 EUR", product.<TextView>findViewById(R.id.priceTextView).getText().toString());
        // The spinner must be gone before the add tap.
        await(() -> !product.findViewById(R.id.spinner).isShown());
        tap("Ja, hinzufügen");
        assertEquals("Meerwasser Nasenspray", row(0).productNameTextView.getText().toString());
        assertEquals("EAN: 4150000003030", row(0).productEanTextView.getText().toString());
        shows(0xff008080, row(0));

        tap("Hinzufügen");
        tap("Produkt fotografieren oder suchen");
        menu("Produkt fotografieren");
        cameraReady(null);
        Activity camera = scan(BarcodeFormat.EAN_13, "4006381333931");
        await(() -> camera.findViewById(R.id.errorMessageLayout).isShown());
        // previewing is cleared so the non-null check after OK shows that closing the error
        // restarted the preview.
        PhoneCamera.previewing = null;
        tap("OK");
        assertNotNull(PhoneCamera.previewing);
        assertEquals(1, cart().size());
    }

    @Test
    public void cartRemovesOpensAddsAndGoesOnToConfirm() throws Exception {
        startWithPharmacy("LND102");
        tap("Neue Vorbestellung");
        tap("Text eingeben");
        type(R.id.editText, "Notiz");
        tap("Speichern");
        tap("Hinzufügen");
        tap("Produkt fotografieren oder suchen");
        menu("Produkt suchen");
        type(R.id.productTextView, "Paracetamol");
        await("Paracetamol 500 mg Tabletten");
        tap("Paracetamol 500 mg Tabletten");
        await(() -> top().findViewById(R.id.addButton).isShown());
        tap("Zur Vorbestellung hinzufügen");
        tap("Hinzufügen");
        tap("Rezept fotografieren");
        menu("Bild aus Album auswählen");
        album(jpeg(640, 480, Color.GREEN));
        // The cart now holds the note, the product and the album picture, in that order.
        assertEquals(3, cart().size());

        Activity large = tap(row(2).imageView);
        shows(Color.GREEN, ((BitmapDrawable) large.<ImageView>findViewById(R.id.imageViewLargeImage).getDrawable()).getBitmap());
        back();
        Activity detail = tap("Paracetamol 500 mg Tabletten");
        await(() -> shadowOf((WebView) detail.findViewById(R.id.webView)).getLastLoadDataWithBaseURL() != null);
        // A product opened from the cart shows its details but no add button.
        assertFalse(detail.findViewById(R.id.addButton).isShown());
        tap("Schließen");
        // Removing the note in row 0 moves the product up to row 0.
        tap(row(0).closeButton);
        assertEquals(2, cart().size());
        assertEquals("Paracetamol 500 mg Tabletten", row(0).productNameTextView.getText().toString());

        tap("Hinzufügen");
        // Hinzufügen on the overview opens its add menu rather than a new screen.
        assertTrue(top().findViewById(R.id.addMenu).isShown());
        tap("Text eingeben");
        type(R.id.editText, "Noch eine Notiz");
        // Saving the new text returns to the overview with the note appended as row 2, and Weiter
        // then leads to the confirm screen.
        assertTrue(tap("Speichern") instanceof NewOrderOverviewActivity);
        assertEquals("Noch eine Notiz", row(2).textView.getText().toString());
        assertTrue(tap("Weiter") instanceof NewOrderConfirmActivity);
    }
}
