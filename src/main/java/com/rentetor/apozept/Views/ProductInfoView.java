/*
 * Shows one product as a name, an optional PZN line, an optional combined quantity-and-unit line
 * and an image, all inside the inflated product_info_view layout. Every constructor goes through
 * init, which inflates the layout and caches the four child views, so setFromProductInfo can only
 * run after construction. setFromProductInfo fills the texts and hides rows with no data. It asks
 * the shared Static.downloadController for two picture URLs, using this view's random id as the
 * key. If the download reports failure, it posts a fallback drawable to the main thread.
 */
package com.rentetor.apozept.Views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentetor.apozept.HelperClasses.DownloadImageTaskCallback;
import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;
import com.rentetor.apozept.models.ProductInfo;

import java.util.UUID;

public class ProductInfoView extends LinearLayout {
    TextView productNameTextView;
    TextView pznTextView;
    TextView quantityUnitTextView;
    ImageView productImageView;

    /**
     * Generated once per instance and passed as the first argument of downloadQueuedImage, so
     * repeated calls on the same view always pass the same key.
     */
    public String id = UUID.randomUUID().toString();

    public ProductInfoView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public ProductInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ProductInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        inflate(context, R.layout.product_info_view, this);

        productNameTextView = findViewById(R.id.productNameTextView);
        pznTextView = findViewById(R.id.pznTextView);
        quantityUnitTextView = findViewById(R.id.quantityUnitTextView);
        productImageView = findViewById(R.id.productImageView);
    }

    public void setFromProductInfo(ProductInfo info) {
        productNameTextView.setText(info.name);

        // The row is hidden first so that a reused view does not keep the PZN of an earlier
        // product; it becomes visible again only for a non-empty pzn.
        pznTextView.setVisibility(View.GONE);
        if (info.pzn != null && info.pzn.length() > 0) {
            pznTextView.setVisibility(View.VISIBLE);
            pznTextView.setText("PZN: " + info.pzn);
        }

        // Joins quantity and unit with a single space, but only when both are present: quantity
        // "10" and unit "St" give "10 St", a unit alone gives "St", and neither leaves "" so the
        // row stays hidden.
        String quantityUnit="";
        if (info.quantity != null && info.quantity.length() > 0)
            quantityUnit+=String.valueOf(info.quantity);
        if (info.unit != null && info.unit.length() > 0) {
            if (quantityUnit.length() > 0)
                quantityUnit+=" ";
            quantityUnit+=info.unit;
        }

        quantityUnitTextView.setVisibility(View.GONE);

        if (quantityUnit.length() > 0) {
            quantityUnitTextView.setVisibility(View.VISIBLE);
            quantityUnitTextView.setText(quantityUnit);
        }

        // Requires at least six URLs and copies the entries at indices 4 and 5 into a two-element
        // array for the downloader; with five or fewer URLs no download is requested and the image
        // view is left as it was.
        if (info.pictureUrls != null && info.pictureUrls.size() > 5) {
            String[] lowestPictureUrls = new String[2];
            for (int i=4; i<6; i++)
                lowestPictureUrls[i - 4] = info.pictureUrls.get(i);

            Static.downloadController.downloadQueuedImage(id, productImageView, lowestPictureUrls,
                    new DownloadImageTaskCallback() {
                        @Override
                        public void onCallback(Boolean result) {
                            // Posting through a main-looper Handler puts the fallback image change
                            // on the UI thread, whichever thread invokes the callback.
                            if (!result) {
                                final Handler mainHandler = new Handler(Looper.getMainLooper());
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        productImageView.setImageResource(R.drawable.ic_no_product);
                                    }
                                });
                            }
                        }
                    });
        }
    }
}
