/*
 * Runs a live product search. Each edit that leaves more than three characters sends a query for
 * the current pharmacy, or else the last one, through the shared connection controller. Pressing
 * Done searches again and shows an error panel if nothing comes back. showProducts rebuilds the
 * result list on the UI thread. It reuses the row of any product equal to one already shown and
 * removes queued image downloads for rows that drop out. The lastResponseId field is shared by
 * both search callbacks and keeps an older typing response from overwriting a newer list. Tapping
 * a row opens the detail screen for that product.
 */
package com.rentetor.apozept.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentetor.apozept.Controllers.Connection.CCProductSearchCallback;
import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;
import com.rentetor.apozept.Views.ProductInfoView;
import com.rentetor.apozept.models.ProductInfo;

import java.util.ArrayList;

public class SearchProductActivity extends BaseActivity {
    /**
     * The rows currently shown, in display order; showProducts replaces the whole list each time.
     */
    ArrayList <ProductView> productViews = new ArrayList<>();

    /**
     * Pairs a product with its row view; cancelImageDownload marks rows that showProducts is about
     * to drop.
     */
    private class ProductView {
        ProductInfo productInfo;
        ProductInfoView productInfoView;
        Boolean cancelImageDownload = false;
    }

    EditText productTextView;
    ImageButton clearButton;
    LinearLayout productsLinearLayout;

    LinearLayout errorMessageLayout;

    /**
     * The highest responseMaxId applied to the list so far; it starts at 0, so the first response
     * is always accepted.
     */
    Integer lastResponseId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_product);

        productTextView = findViewById(R.id.productTextView);
        clearButton = findViewById(R.id.clearButton);
        productsLinearLayout = findViewById(R.id.productsLinearLayout);
        errorMessageLayout = findViewById(R.id.errorMessageLayout);



        // The field starts empty, so the clear button starts hidden until afterTextChanged shows
        // it.
        clearButton.setVisibility(View.GONE);









        productTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // The pharmacy is the current one if set, otherwise the last one used, otherwise
                // null.
                Integer pharmacyId = null;

                if (Static.orderController.actualPharmacyInfo != null) {
                    pharmacyId = Static.orderController.actualPharmacyInfo.pharmacyId;
                } else if (Static.orderController.lastPharmacy != null) {
                    pharmacyId = Static.orderController.lastPharmacy.pharmacyId;
                }

                String text = s.toString();
                // More than three characters are needed, for example "abc" clears the list without
                // a query while "abcd" sends one.
                if (text.length() > 3) {
                    Static.connectionController.searchProducts(s.toString(), pharmacyId, new CCProductSearchCallback() {
                        @Override
                        public void onCallback(Integer responseId, ArrayList<ProductInfo> productInfos, Integer responseMaxId) {
                            // Responses can arrive out of order, so only one newer than anything
                            // shown replaces the list, and none once the text has become too
                            // short to search and the list was cleared.
                            if (responseMaxId > SearchProductActivity.this.lastResponseId && productTextView.length() > 3) {
                                SearchProductActivity.this.lastResponseId = responseMaxId;

                                showProducts(productInfos, false);
                            }
                        }
                    });
                } else {
                    // Too short a text empties the list without showing the error panel.
                    showProducts(new ArrayList <>(), false);
                }

                // The clear button is visible exactly when the field holds any text.
                if (text.length() == 0) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }
            }
        });

        productTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    Integer pharmacyId = null;

                    if (Static.orderController.actualPharmacyInfo != null) {
                        pharmacyId = Static.orderController.actualPharmacyInfo.pharmacyId;
                    } else if (Static.orderController.lastPharmacy != null) {
                        pharmacyId = Static.orderController.lastPharmacy.pharmacyId;
                    }

                    String text = productTextView.getText().toString();
                    // Same minimum length as typing; a shorter text does nothing on Done.
                    if (text.length() > 3) {
                        Static.connectionController.searchProducts(text, pharmacyId, new CCProductSearchCallback() {
                            @Override
                            public void onCallback(Integer responseId, ArrayList<ProductInfo> productInfos, Integer responseMaxId) {
                                // This callback applies its result without the ordering check used
                                // while typing, and passes true so an empty result shows the error
                                // panel.
                                SearchProductActivity.this.lastResponseId = responseMaxId;

                                showProducts(productInfos, true);
                            }
                        });
                    }
                }
                // Returning false leaves the action unconsumed, so the default handling for Done
                // still runs.
                return false;
            }
        });
    }




    /**
     * Rebuilds the list from productInfos on the UI thread, so the search callbacks may call it
     * from any thread.
     */
    protected void showProducts(ArrayList<ProductInfo> productInfos, boolean showError) {
        SearchProductActivity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Old rows are copied before clearing and all marked as dropped; the matching loop
                // below unmarks the ones that are reused.
                ArrayList<ProductView> oldProductViews = new ArrayList<>(productViews);
                productViews.clear();

                for (int i=0; i < oldProductViews.size(); i++) {
                    oldProductViews.get(i).cancelImageDownload = true;
                }

                for (int i = 0; i < productInfos.size(); i++) {
                    ProductInfo productInfo = productInfos.get(i);

                    boolean found = false;

                    ProductView foundProductView = null;
                    // Matching uses isEqual. foundProductView holds the last row when nothing
                    // matches, which is why the found flag decides.
                    for (int j=0; j < oldProductViews.size(); j++) {
                        foundProductView = oldProductViews.get(j);
                        if (productInfo.isEqual(foundProductView.productInfo)) {
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        // A reused row keeps its existing view, along with any image already
                        // loaded into it.
                        productViews.add(foundProductView);
                        foundProductView.cancelImageDownload = false;
                    } else {
                        ProductInfoView productInfoView = new ProductInfoView(activity);
                        productInfoView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Queued image downloads are cleared before leaving for the detail
                                // screen.
                                Static.downloadController.removeAllQueuedImage();

                                Intent postSearchProductActivity = new Intent(activity, ProductDetailActivity.class);
                                postSearchProductActivity.putExtra("productInfo", productInfo);
                                startActivity(postSearchProductActivity);
                                overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
                            }
                        });
                        productInfoView.setFromProductInfo(productInfo);

                        ProductView productView = new ProductView();
                        productView.productInfo = productInfo;
                        productView.productInfoView = productInfoView;
                        productViews.add(productView);
                    }
                }

                // Only old rows still marked as dropped have their queued image removed, by their
                // view's id.
                for (int i=0; i < oldProductViews.size(); i++) {
                    ProductView productView = oldProductViews.get(i);
                    if (productView.cancelImageDownload) {
                        Static.downloadController.removeQueuedImage(productView.productInfoView.id);
                    }
                }

                // All rows are removed and added back so the layout order follows the new result
                // order.
                productsLinearLayout.removeAllViews();

                for (int i=0;i<productViews.size();i++) {
                    ProductView productView = productViews.get(i);
                    productsLinearLayout.addView(productView.productInfoView);
                }

                // The panel is only ever shown here; errorMsgOkClicked hides it again.
                if (showError) {
                    if (productViews.size() == 0) {
                        errorMessageLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }




    public void errorMsgOkClicked(View view) {
        errorMessageLayout.setVisibility(View.GONE);
    }

    public void clearButtonClicked(View view) {
        // Clearing the text triggers afterTextChanged, which empties the list and hides this
        // button.
        productTextView.setText("");
    }
}
