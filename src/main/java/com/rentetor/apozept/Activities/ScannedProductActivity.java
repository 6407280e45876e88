/*
 * Shows one product passed in through the launching intent and lets the user add it to the current
 * order. onCreate picks a read-only or an ordering layout from the "onlyView" extra and binds the
 * availability and price views if that layout has them. It then fills in the name, availability
 * and price, and loads the picture either by downloading it from URLs or by loading and decrypting
 * a stored file. yesButtonClicked builds an OrderItem from the same fields and appends it to the
 * shared order list. If a downloaded picture was found, it compresses, encrypts and saves the
 * picture under a random name, then opens the order overview.
 */
package com.rentetor.apozept.Activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rentetor.apozept.Controllers.DesignController;
import com.rentetor.apozept.Controllers.Files.FileController;
import com.rentetor.apozept.Controllers.Order.AvailabilityInfos;
import com.rentetor.apozept.Controllers.Order.OrderController;
import com.rentetor.apozept.Controllers.Order.OrderItem;
import com.rentetor.apozept.HelperClasses.DownloadImageTask;
import com.rentetor.apozept.HelperClasses.DownloadImageTaskCallback;
import com.rentetor.apozept.MainController;
import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.UUID;

public class ScannedProductActivity extends BaseActivity {
    ImageView imageView;
    TextView nameTextView;
    ProgressBar spinner;

    /**
     * Only the download callback sets this, so it stays false when the picture comes from a stored
     * file or fails to load; yesButtonClicked saves a picture only when it is true.
     */
    Boolean foundImage = false;

    String pzn;
    String ean;
    String name;
    String fileName;
    ArrayList <String> pictureUrls;

    /**
     * Null means the intent carried no availability value.
     */
    Integer availability;
    String price;

    String unit;
    Integer unitQuantity;



    LinearLayout availabilityLinearLayout;
    View availabilityMarker;
    TextView availabilityTextView;
    TextView priceTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        setContentView(R.layout.activity_scanned_product);

        // With "onlyView" true the read-only layout is used; the layout set last is the one whose
        // views are bound below.
        Boolean onlyView = intent.getBooleanExtra("onlyView", false);

        if (onlyView) {
            setContentView(R.layout.activity_scanned_product_only_view);
        } else {
            setContentView(R.layout.activity_scanned_product);
        }

        imageView = findViewById(R.id.imageViewProduct);
        nameTextView = findViewById(R.id.nameTextView);
        spinner = findViewById(R.id.spinner);

        // Looking the ids up by name gives 0 when no such id exists in the app, and findViewById
        // gives null when the chosen layout lacks the view; every later use of these four fields
        // checks for null.
        int id = getResources().getIdentifier("availabilityLinearLayout", "id", getPackageName());
        if (id != 0) {
            availabilityLinearLayout = findViewById(id);
        }
        id = getResources().getIdentifier("availabilityMarker", "id", getPackageName());
        if (id != 0) {
            availabilityMarker = findViewById(id);
        }
        id = getResources().getIdentifier("availabilityTextView", "id", getPackageName());
        if (id != 0) {
            availabilityTextView = findViewById(id);
        }
        id = getResources().getIdentifier("priceTextView", "id", getPackageName());
        if (id != 0) {
            priceTextView = findViewById(id);
        }







        pzn = intent.getStringExtra("pzn");
        ean = intent.getStringExtra("ean");
        name = intent.getStringExtra("name");
        pictureUrls = intent.getStringArrayListExtra("pictureUrls");
        fileName = intent.getStringExtra("fileName");



        nameTextView.setText(name);
        // Defaults to 0 when the extra is missing, so unitQuantity is never null when
        // yesButtonClicked calls toString on it.
        unitQuantity = intent.getIntExtra("unitQuantity", 0);
        unit = intent.getStringExtra("unit");
        // -1 marks a missing extra and is turned into null before it is passed to
        // getAvailabilityData and stored on the order item.
        availability = intent.getIntExtra("availability", -1);
        if (availability == -1) { availability = null; }
        price = intent.getStringExtra("price");






        if (availabilityLinearLayout != null) {
            AvailabilityInfos availabilityInfos = OrderController.getAvailabilityData(availability);
            // The price is only written when the availability row is shown.
            if (availabilityInfos.show) {
                availabilityLinearLayout.setVisibility(View.VISIBLE);
                if (availabilityTextView != null) {
                    availabilityTextView.setText(availabilityInfos.text);
                }
                if (availabilityMarker != null) {
                    availabilityMarker.setBackground(getDrawable(availabilityInfos.color));
                }
                if (priceTextView != null) {
                    priceTextView.setText(price);
                }
            } else {
                availabilityLinearLayout.setVisibility(View.GONE);
            }
        }









        // URLs take precedence over a stored file; if there are neither, the spinner is left
        // visible.
        if (pictureUrls != null && pictureUrls.size() > 0) {
            // The list is copied into an array because the task's execute takes its URLs as
            // varargs.
            String []pictureUrlsArray = new String[pictureUrls.size()];
            for (int i=0;i<pictureUrls.size();i++) {
                pictureUrlsArray[i] = pictureUrls.get(i);
            }

            ScannedProductActivity activity = this;

            DownloadImageTask task = new DownloadImageTask(imageView);
            task.callback = new DownloadImageTaskCallback() {
                @Override
                public void onCallback(Boolean success) {
                    // The callback is not assumed to run on the UI thread, so the flag and the
                    // view changes are posted to it.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            foundImage = success;
                            spinner.setVisibility(View.GONE);

                            if (!foundImage) {
                                imageView.setImageResource(R.drawable.no_product_picture);
                            }
                        }
                    });
                }
            };
            task.execute(pictureUrlsArray);
        } else if (fileName != null) {
            // The stored file is encrypted, and its AES key and IV arrive base64-encoded in the
            // intent.
            byte[] aesKey = MainController.base64DecodeOrNull(getIntent().getStringExtra("aesKey"));
            byte[] iv = MainController.base64DecodeOrNull(getIntent().getStringExtra("iv"));

            byte[] encryptedData = FileController.loadFile(fileName);

            // If the file cannot be loaded, the image stays empty, but the spinner is still
            // hidden.
            if (encryptedData != null) {
                byte[] data = Static.securityController.decryptWithAesKey(aesKey, iv, encryptedData);

                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                imageView.setImageBitmap(bitmap);
            }
            spinner.setVisibility(View.GONE);
        }
    }




    public void yesButtonClicked(View view) {
        OrderItem orderItem = new OrderItem();
        // Builds the item text from the parts present, for example PZN "111", empty EAN and name
        // "N" give "PZN: 111\nName: N".
        String text = "";
        if (!TextUtils.isEmpty(pzn)) { text += "PZN: " + pzn + "\n"; }
        if (!TextUtils.isEmpty(ean)) { text += "EAN: " + ean + "\n"; }
        if (!TextUtils.isEmpty(name)) { text += "Name: " + name; orderItem.productName = name; }

        orderItem.type = "text";
        orderItem.isScannedProduct = true;
        orderItem.text = text;
        orderItem.metaInfoPzn = pzn;
        orderItem.metaInfoEan = ean;
        orderItem.availability = availability;
        orderItem.price = price;
        orderItem.quantity = 1;
        orderItem.productUnit = unit;
        orderItem.productQuantity = unitQuantity.toString();
        // The item is added before the picture is saved, and later field changes still reach it
        // because the list holds the same object.
        Static.orderController.actualOrderItems.add(orderItem);

        if (foundImage && imageView.getDrawable() != null) {
            // Any failure while saving leaves the item in the order without a file name or
            // thumbnail.
            try {
                String imageFileName = UUID.randomUUID().toString();

                Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The displayed bitmap is re-encoded as JPEG at quality 80 before encryption.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                byte[] byteArray = stream.toByteArray();

                // Encrypted with the key and IV carried on the new order item itself, then saved
                // under the random file name.
                byte[] encryptedData = Static.securityController.encryptWithAesKey(orderItem.aesKey, orderItem.iv, byteArray);
                FileController.saveFile(imageFileName, encryptedData);

                // The item also gets a 192 by 192 thumbnail made from the same bitmap.
                orderItem.thumbnail = DesignController.resizeBitmap(((BitmapDrawable) imageView.getDrawable()).getBitmap(), 192, 192);
                orderItem.fileName = imageFileName;
            } catch (Exception e) {}
        }

        Intent newOrderOverviewActivity = new Intent(this, NewOrderOverviewActivity.class);
        startActivity(newOrderOverviewActivity);
        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    /**
     * Both this and closeButtonClicked simply return to the previous screen.
     */
    public void noButtonClicked(View view) {
        super.onBackPressed();
    }

    public void closeButtonClicked(View view) {
        super.onBackPressed();
    }
}
