/*
 * Lists the orders from the shared order controller whose last status value is 50 or higher. Each
 * one is an OpenOrdersPharmacy view that opens the order chat on tap and offers a context menu on
 * long press. While resumed, the activity registers itself in Static.actualOpenOrdersActivity, and
 * newMessage or orderChanged rebuild the list from scratch. Successful cancel or delete callbacks
 * also rebuild the list on the UI thread.
 */
package com.rentetor.apozept.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentetor.apozept.Controllers.Customize.PharmacyType;
import com.rentetor.apozept.Controllers.Order.OrderChangedInterface;
import com.rentetor.apozept.Controllers.Order.OrderControllerOrderAlertActionCallback;
import com.rentetor.apozept.Controllers.Order.OrderData;
import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;
import com.rentetor.apozept.Views.OpenOrdersPharmacy;

public class OldOrdersActivity extends BaseActivity implements OrderChangedInterface {
    LinearLayout scrollViewLayout;
    TextView noOrdersTextView;

    /**
     * Order view whose context menu was opened last; onContextItemSelected gets only the menu
     * item, so it reads the order from here.
     */
    OpenOrdersPharmacy contextOrderView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_old_orders);

        scrollViewLayout = findViewById(R.id.scrollViewLayout);
        noOrdersTextView = findViewById(R.id.noOrdersTextView);
    }

    /**
     * Orders with status 50 or above get the delete-only menu, the rest get the full menu; since
     * this list shows only such orders, the full menu appears here only if an order's status
     * changed after the list was built.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        contextOrderView = (OpenOrdersPharmacy) v;
        MenuInflater inflater = getMenuInflater();
        if (contextOrderView.orderData.getLastStatus().getNumVal() >= 50) {
            inflater.inflate(R.menu.orders_menu_delete_only, menu);
        }
        else {
            inflater.inflate(R.menu.orders_menu, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final OldOrdersActivity activity = this;
        switch (item.getItemId()) {
            case R.id.cancel:
                // The controller asks for confirmation and reports the result later; the rebuild
                // is posted to the UI thread because it changes views.
                Static.orderController.abortOrderWithAlert(contextOrderView.orderData, this, new OrderControllerOrderAlertActionCallback() {
                    @Override
                    public void onCallback(boolean success) {
                        if (success) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setScrollView();
                                }
                            });
                        }
                    }
                });
                return true;
            case R.id.delete:
                // Same flow as cancel; after a successful delete the rebuilt list no longer shows
                // the order.
                Static.orderController.deleteOrderWithAlert(contextOrderView.orderData, this, new OrderControllerOrderAlertActionCallback() {
                    @Override
                    public void onCallback(boolean success) {
                        if (success) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setScrollView();
                                }
                            });
                        }
                    }
                });
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Uses the same static slot as OpenOrdersActivity, so whichever of the two is in front
        // holds the reference.
        Static.actualOpenOrdersActivity = this;

        setScrollView();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cleared only if the slot still points here, so a registration made by another screen is
        // left in place.
        if (Static.actualOpenOrdersActivity == this) {
            Static.actualOpenOrdersActivity = null;
        }
    }

    private void setScrollView() {
        // Rebuilt from scratch each time, so order and status changes show without patching single
        // rows.
        scrollViewLayout.removeAllViews();
        int orderCount = 0;
        for (OrderData order : Static.orderController.orders) {
            // Nur Bestellungen mit Status ab 50 anzeigen
            if (order.getLastStatus().getNumVal() >= 50) {
                orderCount++;

                OpenOrdersPharmacy orderView = new OpenOrdersPharmacy(this);
                orderView.setOrderData(order);
                orderView.setLongClickable(true);
                // Each row is registered so a long press opens the menu built in
                // onCreateContextMenu.
                registerForContextMenu(orderView);
                scrollViewLayout.addView(orderView);

                final OldOrdersActivity activity = this;
                orderView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OpenOrdersPharmacy pharmacy = (OpenOrdersPharmacy) v;
                        // The chat is found by orderId, read from the tapped view so each listener
                        // uses its own order.
                        Intent newIntent = new Intent(activity, OrderChatActivity.class);
                        newIntent.putExtra("orderId", pharmacy.orderData.orderId);
                        startActivity(newIntent);
                        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
                    }
                });
            }
        }
        // For LINDA the empty message is placed into the list only when no order qualified; other
        // variants keep it in the layout and toggle its visibility.
        if (Static.customizeController.pharmacyType == PharmacyType.LINDA) {
            if (orderCount ==0) {
                scrollViewLayout.addView(noOrdersTextView);
            }
        }
        else {
            if (orderCount == 0) {
                noOrdersTextView.setVisibility(View.VISIBLE);
            }
            else {
                noOrdersTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called on changes to orders or messages; it only rebuilds the list.
     */
    public void newMessage() {
        setScrollView();
    }

    @Override
    public void orderChanged(OrderData orderData) {
        this.newMessage();
    }
}
