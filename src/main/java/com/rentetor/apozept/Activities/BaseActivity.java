/*
 * Base for the app's screens. It records which activity is in front in the shared Static state and
 * reconnects when the app comes back from background. It also overlays an offline banner, a
 * full-screen wait view and a tappable notification banner as application panel windows. Banners
 * are only added while the window is attached, because each panel needs the decor view's window
 * token, so both onResume and onAttachedToWindow try to show them. onPause and
 * onDetachedFromWindow remove the offline and notification banners. All adding and removing is
 * posted with runOnUiThread, and the view fields are checked again inside each posted runnable.
 */
package com.rentetor.apozept.Activities;

import android.content.Intent;
import android.graphics.Point;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.rentetor.apozept.Controllers.Customize.PharmacyType;
import com.rentetor.apozept.MainController;
import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;
import com.rentetor.apozept.Views.NotificationView;
import com.rentetor.apozept.Views.OfflineView;
import com.rentetor.apozept.Views.WaitView;

public class BaseActivity extends AppCompatActivity {

    WaitView waitView = null;
    OfflineView offlineView = null;
    NotificationView notificationView = null;
    /**
     * True between onAttachedToWindow and onDetachedFromWindow; the show methods return early
     * while it is false because no window token exists yet.
     */
    boolean attached = false;

    /**
     * Back presses are ignored unless Static.actualActivity points at this instance, which
     * onResume sets.
     */
    public void onBackPressed() {
        // only do when we are the actual activity
        if (Static.actualActivity == this) {
            super.onBackPressed();
            overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
        }
    }

    protected void onResume() {
        super.onResume();

        // if mainController isn't set => return
        if (Static.mainController == null) {
            return;
        }

        // we are not in background
        if (Static.mainController.isInBackground) {
            Static.stopDisconnectTimer();
            Static.mainController.isInBackground = false;

            // reconnect
            Static.connectionController.connectIfNotConnected();
        }

        // set new actualActivity
        Static.actualActivity = this;

        // if offlineView should be shown => load it
        showOfflineViewIfNecessary();

        // if notification
        showNotificationViewIfNecessary();
    }

    protected void onPause() {
        super.onPause();

        // clear offlineView and notificationView
        removeOfflineView();
        removeNotificationView();

        // if we are still the actual activity => fall back to mainActivity
        if (Static.actualActivity == this) {
            Static.actualActivity = Static.mainActivity;
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;

        // if offlineView should be shown => load it
        showOfflineViewIfNecessary();

        // if notification
        showNotificationViewIfNecessary();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // clear offlineView and notificationView
        removeOfflineView();
        removeNotificationView();
        attached = false;
    }

    /**
     * public void showOfflineViewIfNecessary
     *
     * Shows the OfflineView if is should be loaded
     */
    public void showOfflineViewIfNecessary() {
        // Before attachment the decor view has no window token to give the panel;
        // onAttachedToWindow calls this again later.
        if (!attached) {
            return;
        }

        if (Static.showOfflineView) {
            final BaseActivity activity = this;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked inside the runnable so that several queued show calls add only one
                    // banner.
                    if (offlineView == null) {
                        WindowManager mgr = (WindowManager) activity.getBaseContext().getSystemService(WINDOW_SERVICE);
                        Display display = getWindowManager().getDefaultDisplay();
                        Point size = new Point();
                        display.getSize(size);
                        int width = size.x;

                        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
                        params.width = width;
                        // LINDA pharmacies get an opaque 36dp banner at the top, 84dp down; all
                        // others get a 32dp banner at the bottom at 60% opacity.
                        if (Static.customizeController.pharmacyType == PharmacyType.LINDA) {
                            params.height = (int)MainController.getPXFromDP(36, activity);
                            params.alpha = 1.0f;
                            params.gravity = Gravity.TOP;
                            params.y = (int)MainController.getPXFromDP(84, activity);
                        }
                        else {
                            params.height = (int)MainController.getPXFromDP(32, activity);
                            params.gravity = Gravity.BOTTOM;
                            params.alpha = 0.6f;
                        }
                        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
                        // A TYPE_APPLICATION_PANEL window has to be attached to the activity
                        // window's token.
                        params.token = activity.getWindow().getDecorView().getRootView().getWindowToken();
                        // The banner never takes focus or touches, so taps go to the screen
                        // underneath.
                        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

                        offlineView = new OfflineView(activity);
                        mgr.addView(offlineView, params);
                    }
                }
            });
        }
    }

    /**
     * public void removeOfflineView
     *
     * removes the offlineView
     */
    public void removeOfflineView() {
        // The outer check avoids posting needless work; the inner one covers a view already
        // removed by an earlier queued runnable.
        if (offlineView != null) {
            final BaseActivity activity = this;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (offlineView != null) {
                        ((WindowManager) activity.getBaseContext().getSystemService(WINDOW_SERVICE)).removeView(offlineView);
                        offlineView = null;
                    }
                }
            });
        }
    }

    /**
     * Covers the whole screen with a 60% opaque panel that sets no flags, so it takes touches and
     * blocks input until closeWaitView. Unlike the banners there is no attached check, so the
     * window token must already exist.
     */
    public void showWaitView() {
        final BaseActivity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowManager mgr = (WindowManager) activity.getBaseContext().getSystemService(WINDOW_SERVICE);
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);

                WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
                params.width = size.x;
                params.height = size.y;
                params.gravity = Gravity.CENTER;
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
                params.token = activity.getWindow().getDecorView().getRootView().getWindowToken();
                params.alpha = 0.6f;

                waitView = new WaitView(activity);
                mgr.addView(waitView, params);
            }
        });
    }

    /**
     * Does nothing when no wait view is set.
     */
    public void closeWaitView() {
        final BaseActivity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (waitView != null) {
                    ((WindowManager) activity.getBaseContext().getSystemService(WINDOW_SERVICE)).removeView(waitView);
                    waitView = null;
                }
            }
        });
    }

    /**
     * public void showNotificationViewIfNecessary
     *
     * Shows the NotificationView if is should be loaded
     */
    public void showNotificationViewIfNecessary() {
        // No token before attachment; onAttachedToWindow calls this again.
        if (!attached) {
            return;
        }

        // The flag stays set until the banner is tapped, so each activity that resumes or attaches
        // shows the banner again.
        if (Static.showNotificationView) {
            final BaseActivity activity = this;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // remove old notification view if neccessary
                    if (notificationView != null) {
                        ((WindowManager) activity.getBaseContext().getSystemService(WINDOW_SERVICE)).removeView(notificationView);
                    }

                    // An existing banner was removed just above, so repeated calls replace the
                    // banner instead of stacking another one.
                    WindowManager mgr = (WindowManager) activity.getBaseContext().getSystemService(WINDOW_SERVICE);
                    Display display = getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    int width = size.x;

                    WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
                    params.width = width;
                    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    params.gravity = Gravity.TOP;
                    params.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
                    params.token = activity.getWindow().getDecorView().getRootView().getWindowToken();
                    // Unlike the offline banner it stays touchable so it can be tapped, while
                    // NOT_TOUCH_MODAL lets touches outside it reach the activity.
                    params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                    params.alpha = 0.6f;

                    // Pharmacy and message come from the shared Static state set for the pending
                    // notification.
                    notificationView = new NotificationView(activity);
                    // set values
                    notificationView.setValues(Static.notificationPharmacy, Static.notificationMessage);
                    mgr.addView(notificationView, params);

                    notificationView.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Guards against a quick double tap starting OrderChatActivity twice
                            // before the banner is gone.
                            if (notificationView.alreadyClicked) {
                                return;
                            }
                            notificationView.alreadyClicked = true;

                            // set order id
                            Intent intent = new Intent(activity, OrderChatActivity.class);
                            intent.putExtra("orderId", Static.notificationOrderId);
                            activity.startActivity(intent);
                            activity.overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
                            // The flag is cleared before removal, so the next activity does not
                            // show the banner again.
                            Static.showNotificationView = false;
                            removeNotificationView();
                        }
                    } );
                }
            });
        }
    }

    /**
     * public void removeNotificationView
     *
     * removes the notificationView
     */
    public void removeNotificationView() {
        // Both checks are needed because a queued runnable may already have removed the view.
        if (notificationView != null) {
            final BaseActivity activity = this;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (notificationView != null) {
                        ((WindowManager) activity.getBaseContext().getSystemService(WINDOW_SERVICE)).removeView(notificationView);
                        notificationView = null;
                    }
                }
            });
        }
    }
}
