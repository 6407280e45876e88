/*
 * Holds the process-wide shared state: one instance of each controller, the current activities,
 * and the flags and text of the in-app notification banner. showNotification with pharmacy,
 * message and order id shows a banner in the current activity and hides it after 4 seconds, or
 * posts a system notification when mainController reports the app in background; that path creates
 * the notification channel first. The disconnect timer closes the connection 2 minutes after
 * startDisconnectTimer unless it is cancelled first. mainController must be set before
 * showNotification runs, as it is read without a null check.
 */
package com.rentetor.apozept;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.WindowManager;

import com.rentetor.apozept.Activities.BaseActivity;
import com.rentetor.apozept.Activities.OrderChatActivity;
import com.rentetor.apozept.Controllers.Connection.ConnectionController;
import com.rentetor.apozept.Controllers.Customize.CustomizeController;
import com.rentetor.apozept.Controllers.DesignController;
import com.rentetor.apozept.Controllers.Download.DownloadController;
import com.rentetor.apozept.Controllers.Order.OrderController;
import com.rentetor.apozept.Controllers.Pharmacy.PharmacyController;
import com.rentetor.apozept.Controllers.PomController;
import com.rentetor.apozept.Controllers.Profile.ProfileController;
import com.rentetor.apozept.Controllers.UpdateController;
import com.rentetor.apozept.EPrescription.EPrescriptionController;
import com.rentetor.apozept.HelperClasses.CachedDownloader;
import com.rentetor.apozept.Security.SecurityController;
import com.rentetor.apozept.Views.NotificationView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class Static {
    /**
     * Assigned by MainController.initData rather than when this class loads.
     */
    public static MainController mainController;
    /**
     * Activity in front; showNotification hosts the banner in it and returns early when it is
     * null.
     */
    public static BaseActivity actualActivity;
    public static MainActivity mainActivity;
    public static OrderChatActivity actualChatActivity;
    public static BaseActivity actualOpenOrdersActivity;
    public static ConnectionController connectionController = new ConnectionController();
    public static SecurityController securityController = new SecurityController();
    public static OrderController orderController = new OrderController();
    public static DesignController designController = new DesignController();
    public static PharmacyController pharmacyController = new PharmacyController();
    public static ProfileController profileController = new ProfileController();
    public static ComponentCallbacksController componentCallbacksController = new ComponentCallbacksController();
    public static CustomizeController customizeController = new CustomizeController();
    /**
     * Starts null, unlike the other controllers, which are created when this class loads.
     */
    public static UpdateController updateController = null;
    public static CachedDownloader cachedDownloader = new CachedDownloader();
    public static EPrescriptionController ePrescriptionController = new EPrescriptionController();
    public static DownloadController downloadController = new DownloadController();
    public static PomController pomController = new PomController();

    public static boolean showOfflineView = false;
    /**
     * Set together with the three fields below when a banner is requested, so the banner's content
     * outlives the call; the hide timer clears it.
     */
    public static boolean showNotificationView = false;

    public static String notificationPharmacy = "";
    public static String notificationMessage = "";
    /**
     * -1 until the first banner is requested.
     */
    public static Integer notificationOrderId = -1;

    public static boolean takingImage = false;

    /**
     * Only one hide timer is kept; a new banner cancels the previous one so an older 4-second
     * countdown cannot hide the newer banner.
     */
    private static Timer notificationTimer = null;
    private static Timer disconnectTimer = null;
    /**
     * removeNotificationViewIfNecessary removes every view in this list from the window manager
     * and then empties it.
     */
    private static ArrayList<NotificationView> notificationViews = new ArrayList<>();

    public static void removeNotificationViewIfNecessary() {
        if (mainActivity == null) {
            return;
        }

        // Window views are removed on the UI thread, and the list is cleared in the same pass.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowManager wm = (WindowManager) mainActivity.getBaseContext().getSystemService(Context.WINDOW_SERVICE);
                for (NotificationView notificationView : notificationViews) {
                    wm.removeView(notificationView);
                }
                notificationViews.clear();
            }
        });
    }

    public static boolean notificationChannelsInitialized = false;

    public static void initNotificationChannels(Context context) {
        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        // The flag is set only after the channel is created, so a failed attempt is retried on the
        // next call.
        if (notificationChannelsInitialized) {
            return;
        }

        try {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Channel id 'default' must match the id given to NotificationCompat.Builder in
            // showNotification.
            NotificationChannel channel =
                    new NotificationChannel("default", "Nachrichten", NotificationManager.IMPORTANCE_HIGH);

            channel.setDescription("Nachrichten der Apotheke");
            // Wait 0 ms, vibrate 500 ms, pause 500 ms, vibrate 500 ms.
            channel.setVibrationPattern(new long[]{0, 500, 500, 500});
            channel.enableVibration(true);

            notificationManager.createNotificationChannel(channel);

            notificationChannelsInitialized = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In background, pharmacy and message are not shown: a fixed text and the order id go to the
     * system notification, with mainActivity as context.
     */
    public static void showNotification(final String pharmacy, final String message, final int orderId) {
        if (mainController.isInBackground) {
            showNotification("Neue Nachricht zu deiner Bestellung", String.valueOf(orderId), null, mainActivity);
            return;
        }

        if (actualActivity == null) {
            return;
        }

        actualActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Fields are set before the null check, so the banner data is kept even when no
                // activity is in front by then.
                showNotificationView = true;
                notificationPharmacy = pharmacy;
                notificationMessage = message;
                notificationOrderId = orderId;

                if (actualActivity == null) {
                    return;
                }

                actualActivity.showNotificationViewIfNecessary();

                if (notificationTimer != null) {
                    notificationTimer.cancel();
                    notificationTimer = null;
                }

                notificationTimer = new Timer();
                // java.util.Timer runs the task on its own background thread, not the UI thread.
                notificationTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (actualActivity != null) {
                            showNotificationView = false;
                            actualActivity.removeNotificationView();
                        }
                    }
                }, 4000);
            }
        });
    }

    /**
     * Tapping opens MainActivity, reusing an existing instance via SINGLE_TOP and CLEAR_TOP, with
     * showOrderId and pom as int extras; both ids must be numeric strings or parseInt throws
     * NumberFormatException.
     */
    public static void showNotification(String text, String showOrderId, String pomId, Context context) {
        initNotificationChannels(context);

        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (showOrderId != null) {
            intent.putExtra("showOrderId", Integer.parseInt(showOrderId));
        }

        if (pomId != null) {
            intent.putExtra("pom", Integer.parseInt(pomId));
        }

        // Request code 0 with CANCEL_CURRENT replaces any earlier pending intent, so only the
        // newest extras stay valid, and ONE_SHOT lets it fire once.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);

        Uri defaultSoundUri =
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, "default")
                        .setSmallIcon(R.mipmap.ic_noti)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                R.mipmap.ic_launcher))
                        .setContentTitle(context.getString(R.string.notificationTitle))
                        .setContentText(text)
                        .setSound(defaultSoundUri)
                        .setVibrate(new long[]{0, 500, 500, 500})
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_MAX);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes each notification replace the previous one instead of stacking.
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Any running timer is cancelled first, so only one countdown exists; after 120000 ms, two
     * minutes, the connection is closed on the timer's thread.
     */
    public static void startDisconnectTimer() {
        stopDisconnectTimer();

        disconnectTimer = new Timer();
        disconnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                connectionController.disconnect();
            }
        }, 120000);
    }

    public static void stopDisconnectTimer() {
        if (disconnectTimer != null) {
            disconnectTimer.cancel();
        }
    }
}
