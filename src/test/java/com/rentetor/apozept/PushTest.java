/*
 * Robolectric test of push messages that arrive while the app is not running. push builds the
 * messaging event intent with the data as extras, runs the app's service that handles it and
 * returns the latest posted notification; badge reads the count in the last broadcast; tap sends a
 * notification's intent and follows the app to a screen. A launcher receiver for the badge action
 * is registered before the pushes, so the badge broadcasts have a receiver to resolve to.
 */
package com.rentetor.apozept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;

import com.rentetor.apozept.Activities.OrderChatActivity;
import com.rentetor.apozept.Activities.ProductDetailActivity;
import com.rentetor.apozept.Controllers.Connection.AppProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** The phone's push service delivers a message: it starts the app's messaging service with the data as extras. */
    @SuppressWarnings("unchecked")
    static Notification push(String... data) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // data is read as key and value pairs; the i + 1 bound drops a trailing key that has no
        // value.
        for (int i = 0; i + 1 < data.length; i += 2) intent.putExtra(data[i], data[i + 1]);
        // The handling service is found by resolving the intent against the app's manifest, then
        // built by Robolectric and given the intent through create and startCommand.
        ResolveInfo service = app.getPackageManager().resolveService(intent, 0);
        Robolectric.buildService((Class<? extends Service>) Class.forName(service.serviceInfo.name), intent).create().startCommand(0, 1);
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The newest notification is the one this push produced; if nothing was posted, get(-1)
        // throws.
        return posted.get(posted.size() - 1);
    }

    /** The badge count the launcher was last sent. */
    static int badge() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Reads the latest broadcast of any kind and gives -1 if it carries no badge count.
        return sent.get(sent.size() - 1).getIntExtra("badge_count", -1);
    }

    /** The user taps the notification: its intent starts the app, which goes on to this screen. */
    static <T extends Activity> T tap(Notification n, Class<T> screen) throws Exception {
        // Sending the pending intent records a started activity, which Screens.launch starts;
        // Screens.until then follows the app to the wanted screen.
        n.contentIntent.send();
        Screens.launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        return Screens.until(screen);
    }

    @Test
    public void aPushWhileTheAppIsNotRunningPostsANotificationAndBadgeAndItsTapOpensTheChatOrTheProductOfTheMonth() throws Exception {
        // An order is sent first so that the pushes can name a real order id.
        OrderFlow.sendTextOrder(OrderFlow.choosePharmacy(), "Bitte 1x Ibuprofen 400");
        int orderId = Static.orderController.orders.get(0).orderId;
        // the launcher takes badge counts as ShortcutBadger's default broadcast
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.BadgeReceiver");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));

        // two pushes arrive before the user looks: the second notification replaces the first
        AppProcess.restart();
        Notification n = push("orderId", "" + orderId, "badge", "2", "body", "Ihre Bestellung ist abholbereit");
        assertEquals("Ihre Bestellung ist abholbereit", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The count in the push's badge field, 2, is what the launcher receives.
        assertEquals(2, badge());
        // This push has no order id but a product flag, and its badge of 0 becomes the newest
        // count.
        n = push("pom", "1", "badge", "0", "body", "Neu: das Produkt des Monats");
        assertEquals("Neu: das Produkt des Monats", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(0, badge());
        // Tapping it opens the product screen with the isPom extra set.
        assertTrue(tap(n, ProductDetailActivity.class).getIntent().getBooleanExtra("isPom", false));

        AppProcess.restart();
        // After another restart, an order push opens the chat of that same order.
        assertEquals(orderId, tap(push("orderId", "" + orderId, "badge", "1", "body", "Neue Nachricht"), OrderChatActivity.class).orderData.orderId);
    }
}
