/*
 * Shows a full-screen image read from an encrypted file. The file name, AES key and initialization
 * vector arrive as Intent extras, with the key and vector Base64 encoded. The file bytes are
 * decrypted through the security controller and then decoded into a bitmap.
 */
package com.rentetor.apozept.Activities;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.rentetor.apozept.Controllers.Files.FileController;
import com.rentetor.apozept.MainController;
import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;

public class ShowLargeImageActivity extends BaseActivity {

    // outlets

    ImageView imageView;

    // ************************************************** Basics ****************************************************



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_show_large_image);

        // outlets

        this.imageView = (ImageView) this.findViewById(R.id.imageViewLargeImage);

        // show

        String fileName = this.getIntent().getStringExtra("fileName");
        byte[] aesKey = MainController.base64DecodeOrNull(this.getIntent().getStringExtra("aesKey"));
        byte[] initialVector = MainController.base64DecodeOrNull(this.getIntent().getStringExtra("iv"));
        byte[] data = FileController.loadFile(fileName);
        // If the file cannot be loaded, nothing is set and the image view stays empty.
        if (data != null) {
            // Decryption replaces the raw bytes before decoding, so the bitmap decoder only
            // receives the decrypted data.
            data = Static.securityController.decryptWithAesKey(aesKey, initialVector, data);
            this.imageView.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
        }
    }

}
