/*
 * Handles incoming push messages. When the data payload is not empty, it reads the orderId, badge
 * and pom entries, updates or clears the launcher icon badge from the badge value, and passes the
 * body text with orderId and pom to Static.showNotification. A message without data only has its
 * sender logged.
 */
package com.rentetor.apozept;

import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import me.leolin.shortcutbadger.ShortcutBadger;

public class ApozeptFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "ApozeptFirebase";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        Integer badge = 0;

        // Check if message has data payload.
        if (remoteMessage.getData().size() > 0)
        {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            String orderId =  remoteMessage.getData().get("orderId");
            String badgeValue =  remoteMessage.getData().get("badge");
            String pom = remoteMessage.getData().get("pom");
            // A missing or empty badge entry leaves the launcher badge unchanged. A non-numeric
            // entry falls back to 0, which clears the badge.
            if (!TextUtils.isEmpty(badgeValue))
            {
                try
                {
                    badge = Integer.parseInt(badgeValue);
                }
                catch (Exception e)
                {
                    badge = 0;
                }

                if (badge > 0)
                {
                    ShortcutBadger.applyCount(this, badge);
                }
                else
                {
                    ShortcutBadger.removeCount(this);
                }
            }

            Static.showNotification(remoteMessage.getData().get("body"), orderId, pom, this);
        }
    }
}
