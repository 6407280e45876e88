/*
 * Lists orders that are not yet closed or that were active recently, each as an OpenOrdersPharmacy
 * view that opens the order chat on tap and has a cancel/delete context menu. The list is rebuilt
 * on every resume, after successful menu actions and when newMessage or orderChanged is called.
 * While resumed, the activity holds Static.actualOpenOrdersActivity and runs a one-minute timer
 * that calls resetDate on each listed view. The header's right button leads to OldOrdersActivity
 * except in the ADG variant, and back always returns to MainActivity.
 */
package com.rentetor.apozept.Activities;

import android.app.Activity;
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
import com.rentetor.apozept.HelperClasses.DateUtil;
import com.rentetor.apozept.MainActivity;
import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;
import com.rentetor.apozept.Views.OpenOrdersPharmacy;
import com.rentetor.apozept.Views.StandardHeader;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class OpenOrdersActivity extends BaseActivity implements OrderChangedInterface {
    LinearLayout scrollViewLayout;
    TextView noOrdersTextView;

    OpenOrdersPharmacy contextOrderView = null;
    StandardHeader header;

    /**
     * Created in onResume and cancelled in onPause, so a timer runs only while the screen is in
     * front.
     */
    private Timer refreshTimer;
    /**
     * Views currently in the list, kept for the timer; setScrollView clears and refills it
     * together with the layout.
     */
    private ArrayList<OpenOrdersPharmacy> openOrdersPharmacies = new ArrayList<OpenOrdersPharmacy>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_orders);

        scrollViewLayout = findViewById(R.id.scrollViewLayout);
        noOrdersTextView = findViewById(R.id.noOrdersTextView);

        header = findViewById(R.id.header);

        // ADG gets no handler on the header's right button, so the old-orders screen cannot be
        // opened from there.
        if (Static.customizeController.pharmacyType != PharmacyType.ADG) {
            final OpenOrdersActivity activity = this;
            header.getRightButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.oldOrdersClicked();
                }
            });
        }
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        contextOrderView = (OpenOrdersPharmacy) v;
        MenuInflater inflater = getMenuInflater();
        // Status 50 or above gets the delete-only menu and lower status the full menu; both kinds
        // can appear here because recent or unread closed orders stay listed.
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
        final OpenOrdersActivity activity = this;
        switch (item.getItemId()) {
            case R.id.cancel:
                // After confirmation and success, the rebuild is posted to the UI thread because
                // the callback may come later.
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

    /**
     * Back always goes to MainActivity with CLEAR_TOP instead of the previous screen.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(OpenOrdersActivity.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Shares the static slot with OldOrdersActivity; onPause clears it only while it still
        // points here.
        Static.actualOpenOrdersActivity = this;

        setScrollView();

        final Activity activity = this;
        refreshTimer = new Timer();
        // The first run is 60 seconds after resume and then every 60 seconds. The timer thread
        // cannot touch views, so each run posts the resetDate calls to the UI thread.
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        for (int i = 0; i < openOrdersPharmacies.size(); i++) {
                            openOrdersPharmacies.get(i).resetDate();
                        }
                    }
                });
            }
        }, 1000 * 60, 1000 * 60);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (Static.actualOpenOrdersActivity == this) {
            Static.actualOpenOrdersActivity = null;
        }

        // The timer is cancelled so it stops calling views of a screen that is no longer shown;
        // onResume creates a new one.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
    }


    public void oldOrdersClicked() {
        Intent newIntent = new Intent(OpenOrdersActivity.this, OldOrdersActivity.class);
        startActivity(newIntent);
        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    private void setScrollView() {
        // The cutoff is the time of this rebuild, so an order drops out only on a later rebuild
        // and not while the screen stays open.
        Date twoDaysAgo = DateUtil.addDays(new Date(), -2);

        scrollViewLayout.removeAllViews();
        // Cleared with the layout so the timer never updates views that were removed.
        openOrdersPharmacies.clear();
        int orderCount = 0;
        for (OrderData order : Static.orderController.orders) {
            // Nicht geschlossene sowie kürzlich aktive Bestellungen anzeigen
            if (Static.customizeController.pharmacyType == PharmacyType.ADG || order.getLastStatus().getNumVal() < 50 || order.newMessageCount > 0 || (order.lastActivityTimeStamp != null && order.lastActivityTimeStamp.compareTo(twoDaysAgo) > 0)) {
                orderCount++;

                OpenOrdersPharmacy orderView = new OpenOrdersPharmacy(this);
                orderView.setOrderData(order);
                orderView.setLongClickable(true);
                registerForContextMenu(orderView);
                scrollViewLayout.addView(orderView);
                // Tracked for the one-minute resetDate refresh.
                openOrdersPharmacies.add(orderView);

                final OpenOrdersActivity activity = this;
                orderView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OpenOrdersPharmacy pharmacy = (OpenOrdersPharmacy) v;
                        Intent newIntent = new Intent(activity, OrderChatActivity.class);
                        newIntent.putExtra("orderId", pharmacy.orderData.orderId);
                        startActivity(newIntent);
                        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
                    }
                });
            }
        }
        // For LINDA the empty message is placed into the list only when no order qualified; other
        // variants toggle its visibility.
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
     * Called on changes to orders or messages; it rebuilds the list with the filter above.
     */
    public void newMessage() {
        setScrollView();
    }

    @Override
    public void orderChanged(OrderData orderData) {
        this.newMessage();
    }
}
