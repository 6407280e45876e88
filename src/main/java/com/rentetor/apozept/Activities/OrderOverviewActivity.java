/*
 * Shows the detail screen for one order, looked up by the "orderId" intent extra in
 * Static.orderController.ordersById. onCreate binds the views and picks the bottom button from the
 * order's last status number. It then copies pickup time, price, code and currency from PICKUPCODE
 * messages into fields. setScrollView renders the items, the pharmacy info and, when a code was
 * found, the pickup info block. cancelOrder uses the same status thresholds to choose between
 * aborting and deleting, and the OrderItemViewDelegate callbacks open image, product or
 * e-prescription screens for tapped items.
 */
package com.rentetor.apozept.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentetor.apozept.Controllers.DesignController;
import com.rentetor.apozept.Controllers.Order.OrderControllerOrderAlertActionCallback;
import com.rentetor.apozept.Controllers.Order.OrderData;
import com.rentetor.apozept.Controllers.Order.OrderItem;
import com.rentetor.apozept.Controllers.Order.OrderMessage;
import com.rentetor.apozept.Controllers.Order.OrderMessageType;
import com.rentetor.apozept.DateUtils;
import com.rentetor.apozept.MainController;
import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;
import com.rentetor.apozept.Views.OrderItemViewDelegate;
import com.rentetor.apozept.Views.PharmacyInfoView;

import java.text.DecimalFormat;
import java.util.Date;

public class OrderOverviewActivity extends BaseActivity implements OrderItemViewDelegate {
    
    final String TAG = "OrderOverviewActivity";

    public OrderData orderData;
    LinearLayout scrollViewLayout;
    Button cancelButton;
    PharmacyInfoView pharmacyInfoView;
    /**
     * Stays null unless a PICKUPCODE message supplied a time, and setScrollView hides the time row
     * while it is null.
     */
    Date pickupTime = null;
    /**
     * -1 marks a missing price; setScrollView shows the price row only for values of 0 or more.
     */
    Double price = -1d;
    /**
     * Null until a PICKUPCODE message is seen. optString with an empty default never yields null,
     * so a non-null value here means such a message exists, and that gates the whole order info
     * block.
     */
    String pickupCode = null;
    String currencySymbol = "\u20ac";

    LinearLayout orderInfosLayout;

    LinearLayout pickupTimeLayout;
    TextView pickupTimeTextView;

    LinearLayout priceLayout;
    TextView priceTextView;

    LinearLayout pickupCodeLayout;
    TextView pickupCodeTextView;
    TextView showPickupCodeTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order_overview);

        scrollViewLayout = (LinearLayout) findViewById(R.id.scrollViewLayout);
        pharmacyInfoView = (PharmacyInfoView) findViewById(R.id.pharmacyInfoView);

        orderInfosLayout = (LinearLayout) findViewById(R.id.orderInfosLayout);

        pickupTimeLayout = (LinearLayout) findViewById(R.id.pickupTimeLayout);
        pickupTimeTextView = (TextView) findViewById(R.id.pickupTimeTextView);

        priceLayout = (LinearLayout) findViewById(R.id.priceLayout);
        priceTextView = (TextView) findViewById(R.id.priceTextView);

        pickupCodeLayout = (LinearLayout) findViewById(R.id.pickupCodeLayout);
        pickupCodeTextView = (TextView) findViewById(R.id.pickupCodeTextView);

        showPickupCodeTextView = (TextView) findViewById(R.id.showPickupCodeTextView);

        cancelButton = (Button) findViewById(R.id.cancelButton);

        Intent intent = getIntent();
        int orderId = intent.getIntExtra("orderId", -1);
        orderData = Static.orderController.ordersById.get(orderId);

        // Status number ranges: up to 20 the order can be cancelled, from 21 to 49 no action is
        // offered, and from 50 up it can be deleted. cancelOrder checks the same bounds, so both
        // places must change together.
        if (orderData.getLastStatus().getNumVal() <= 20) {
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setText(R.string.cancelOrder);
        } else if (orderData.getLastStatus().getNumVal() <= 49) {
            cancelButton.setVisibility(View.GONE);
        } else {
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setText(R.string.deleteOrder);
        }

        // Each PICKUPCODE message overwrites the values from an earlier one, so the last one in
        // the list wins.
        for (int i = 0; i < orderData.messages.size(); i++) {
            OrderMessage message = orderData.messages.get(i);
            if (message.type == OrderMessageType.PICKUPCODE) {
                String pickupTimeIso = message.additionalData.optString("pickUpTime", "");
                if (pickupTimeIso != null) {
                    pickupTime = DateUtils.parseIso8601DateTime(pickupTimeIso);
                }

                // Read per message with no guard, so a later PICKUPCODE message lacking "price"
                // sets price back to -1.
                price = message.additionalData.optDouble("price", -1d);
                pickupCode = message.additionalData.optString("pickUpCode", "");

                // Falls back to the euro sign when the message carries no currency symbol.
                currencySymbol = message.additionalData.optString("currencySymbol", "\u20ac");
            }
        }

        // Must run after the message loop because it reads the pickup fields filled there.
        setScrollView();
    }

    /**
     * Acts on the status read at tap time: 20 or below asks to abort, 50 or above asks to delete,
     * and between them nothing happens, which matches the hidden button.
     */
    public void cancelOrder(View view) {
        final OrderOverviewActivity activity = this;

        int status = orderData.getLastStatus().getNumVal();

        if (status <= 20) {
            Static.orderController.abortOrderWithAlert(orderData, this, new OrderControllerOrderAlertActionCallback() {
                @Override
                public void onCallback(boolean result) {
                    // result = true: Bestellung wurde abgebrochen

                    if (result) {
                        // Navigation is posted to the UI thread so it runs there whichever thread
                        // delivers the callback.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onBackPressed();
                            }
                        });
                    }
                }
            });
        }

        if (status >= 50) {
            Static.orderController.deleteOrderWithAlert(orderData, this, new OrderControllerOrderAlertActionCallback() {
                @Override
                public void onCallback(boolean result) {
                    // result = true: Bestellung wurde gelöscht

                    if (result) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // FLAG_ACTIVITY_CLEAR_TOP returns to an OpenOrdersActivity already
                                // in the back stack and closes the screens above it, so the
                                // deleted order's overview can't be reached again with Back.
                                Intent intent = new Intent(activity, OpenOrdersActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
                            }
                        });
                    }
                }
            });
        }
    }

    private void setScrollView() {
        // Clearing first makes each call rebuild the list from scratch: order items, then the
        // pharmacy info, then the order info block, in the order they are added below.
        scrollViewLayout.removeAllViews();

        boolean showRate = false;
        DesignController.addOrderItemsToScrollView(this, orderData.orderItems, scrollViewLayout, showRate, false, this);
        pharmacyInfoView.setPharmacyInfo(orderData.getOwnOrGeneralPharmacyInfo());

        scrollViewLayout.addView(pharmacyInfoView);

        if (pickupCode != null) {

            if (price >= 0) {
                priceLayout.setVisibility(View.VISIBLE);
                // The currency symbol is part of the pattern and dots are replaced afterwards. For
                // example, 3.5 with "€" formats as "3.50 €" and then shows as "3,50 €" where the
                // locale uses a dot.
                DecimalFormat priceFormat = new DecimalFormat("0.00 " + currencySymbol);
                priceTextView.setText("" + priceFormat.format(price).replace(".", ","));
            } else {
                priceLayout.setVisibility(View.GONE);
            }

            if (pickupTime != null) {
                pickupTimeLayout.setVisibility(View.VISIBLE);

                pickupTimeTextView.setText(MainController.chatDateFormat.format(pickupTime));
            } else {
                pickupTimeLayout.setVisibility(View.GONE);
            }

            {
                // Only the displayed copy loses one leading dot, so ".AB12" shows as "AB12" while
                // pickupCode keeps the dot.
                String code = pickupCode;
                if (code.startsWith(".")) {
                    // remove the leading .
                    code = pickupCode.substring(1);
                }

                pickupCodeTextView.setText("" + code);
            }

            scrollViewLayout.addView(orderInfosLayout);
        }
    }

    @Override
    public void imageClicked(OrderItem orderItem) {
        // Only items of type "jpg" open the large image view; the AES key and IV travel in the
        // intent as Base64 strings.
        if (orderItem.type.equals("jpg")) {
            Intent intent = new Intent(this, ShowLargeImageActivity.class);
            intent.putExtra("fileName", orderItem.fileName);
            intent.putExtra("aesKey", MainController.base64EncodeOrNull(orderItem.aesKey));
            intent.putExtra("iv", MainController.base64EncodeOrNull(orderItem.iv));

            startActivity(intent);
            overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
        }
    }

    @Override
    public void textClicked(OrderItem orderItem) {
        // Scanned products take precedence if both flags are set, and items with neither flag do
        // nothing on tap.
        if (orderItem.isScannedProduct) {
            Static.mainController.showScannedProduct(this, orderItem);
        } else if (orderItem.isSearchedProduct) {
            Static.mainController.showProductDetail(this, orderItem);
        }
    }

    @Override
    public void ePrescriptionClicked(OrderItem orderItem) {
        Intent intent = new Intent(this, ShowEPrescriptionActivity.class);
        intent.putExtra("ePrescriptionId", orderItem.ePrescriptionId);
        // Marks this screen as the origin under the "from" extra.
        intent.putExtra("from", "OrderOverview");
        
        startActivity(intent);
        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    /**
     * Tapping close on an item has no effect on this screen.
     */
    @Override
    public void closeClicked(OrderItem orderItem) {
    }

    public void showPickupCodeClicked(View v) {
        Intent intent = new Intent(this, PickupCodeActivity.class);
        // Passes the raw code, including any leading dot that setScrollView strips for display.
        intent.putExtra("pickupCode", pickupCode);

        startActivity(intent);
        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }
}
