/*
 * Draws the "value" extra as a QR code filling the screen width less 20 pixels, capped so that it
 * does not grow past 300 units scaled by the display density. If encoding throws a
 * WriterException, the trace is printed and the image view stays empty.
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

public class EPrescriptionQRCode extends BaseActivity {

    ImageView qrCodeImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eprescription_qrcode);

        qrCodeImageView = findViewById(R.id.qrCodeImageView);

        String value = getIntent().getStringExtra("value");
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        try {
            // Density from 1.5 up to 2 keeps 1.5; any other density is rounded down, so 2.75
            // becomes 2.
            double deviceFactor = getResources().getDisplayMetrics().density;
            float factor = 1f;
            if (deviceFactor >= 1.5 && deviceFactor < 2f) {
                factor = 1.5f;
            } else {
                factor = (float) Math.floor(deviceFactor);
            }
            Map<EncodeHintType, Object> hintMap = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            // The margin hint asks the encoder for a quiet zone one module wide around the code.
            hintMap.put(EncodeHintType.MARGIN, 1);

            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x - 20;
            // limit the code to 300 density-independent pixels
            float qrCodeWidthMax = 300;
            // At density 3 on a 1080-pixel screen the width is 1060, and 1060 / 3 is about 353,
            // which exceeds 300, so the width becomes 900.
            if (width / factor > qrCodeWidthMax) {
                width = (int) (qrCodeWidthMax * factor);
            }
            // The code is encoded square, width by width, and turned into a bitmap for the image
            // view.
            BitMatrix bitMatrix = multiFormatWriter.encode(value, BarcodeFormat.QR_CODE, width, width, hintMap);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
            qrCodeImageView.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

}
