/*
 * Shows the pickup code from the starting intent as a square QR bitmap. The bitmap is sized to the
 * screen width less 20 pixels and capped according to screen density.
 */
package com.rentetor.apozept.Activities;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.widget.ImageView;

import com.rentetor.apozept.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.util.EnumMap;
import java.util.Map;

public class PickupCodeActivity extends BaseActivity {

    ImageView qrCodeImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pickup_code);

        qrCodeImageView = (ImageView)findViewById(R.id.qrCodeImageView);

        // Read from the pickupCode intent extra; it is null when the extra is absent.
        String pickupCode = getIntent().getStringExtra("pickupCode");

        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        try {
            double density = getResources().getDisplayMetrics().density;
            float resolutionDiv;

            // Densities from 1.5 up to 2.0 keep 1.5; all others are rounded down, but not below 1.
            // For example, 2.625 gives 2, 3.5 gives 3 and 0.75 gives 1.
            if (density>=1.5 && density < 2.0)
                resolutionDiv = 1.5f;
            else
                resolutionDiv = (float)Math.max(1, Math.floor(density));

            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            // A margin of 1 module leaves only a thin quiet zone around the code.
            hints.put(EncodeHintType.MARGIN, 1);

            Display display = getWindowManager().getDefaultDisplay();
            Point displaySize = new Point();
            display.getSize(displaySize);

            int width = displaySize.x-20;
            int height = width;

            // Cap the QR code size at 300 density-scaled units
            if (height/resolutionDiv>300) {
                height = (int)(resolutionDiv*300);
                width = height;
            }

            // Width and height are always equal here, so the bitmap is square.
            BitMatrix bitMatrix = multiFormatWriter.encode(pickupCode, BarcodeFormat.QR_CODE, width, height, hints);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);

            qrCodeImageView.setImageBitmap(bitmap);
        }
        catch (WriterException e) {
            e.printStackTrace();
        }
    }
}
