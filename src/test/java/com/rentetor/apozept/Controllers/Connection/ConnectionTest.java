/*
 * Tests the app's socket connection around background and offline phases. The first test forces
 * the disconnect while the app is in the background and points the socket at an unreachable port.
 * It changes a setting while offline, then restores the port and checks that login and the setting
 * both come back. The second test checks that a reply to a request sent without a callback neither
 * breaks the connection nor causes a reconnect. connected and offlineBar are the probes both tests
 * poll.
 */
package com.rentetor.apozept.Controllers.Connection;

import static com.rentetor.apozept.NewUser.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import com.rentetor.apozept.AppHost;
import com.rentetor.apozept.R;
import com.rentetor.apozept.JsonSocket.ConnectionState;
import com.rentetor.apozept.JsonSocket.JsonRequestSendMode;
import com.rentetor.apozept.JsonSocket.JsonSocketResponseCallback;
import com.rentetor.apozept.Static;
import com.rentetor.apozept.Views.OfflineView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    @Test
    public void backgroundDisconnectsAndWithTheServerGoneTheAppRetriesUntilItIsBack() throws Exception {
        Activity information = tap(tap(home("LND102"), "Hilfe & Info"), "LINDA Informationen");

        leave();
        assertTrue(Static.mainController.isInBackground);
        Static.connectionController.disconnect(); // what the disconnect timer does after 120 s in the background
        await(() -> !AppProcess.loggedIn() && !connected());
        // The condition is never true, so this only runs the looper for 1.5 s to show that the
        // socket stays down while the app is in the background.
        AppHost.idleUntil(() -> false, 1500);
        assertFalse(connected());

        // Port 1 makes each reconnect attempt fail, so the offline bar must appear.
        Static.connectionController.jsonSocket.port = 1; // the server can't be reached
        back(information);
        await(() -> offlineBar(information));
        ((SwitchCompat) information.findViewById(R.id.messageSwitch)).performClick();
        // While offline, the switch click must not change the stored flag.
        AppHost.idleUntil(() -> false, 2500);
        assertFalse(Static.profileController.lindaMessagesAllowed);
        assertTrue(offlineBar(information));

        Static.connectionController.jsonSocket.port = 3001; // it is back
        await(AppProcess::loggedIn);
        // The change made offline only takes effect once the app is logged in again, and then the
        // bar goes away.
        await(() -> Static.profileController.lindaMessagesAllowed && !offlineBar(information));
        assertFalse(Static.mainController.isInBackground);
    }

    @Test
    public void aReplyToARequestSentWithoutCallbackKeepsTheConnection() throws Exception {
        home("LND102");
        // A reconnect would replace this timer, so the same instance afterwards proves that the
        // connection was kept.
        Timer keepAlive = Static.connectionController.keepAliveTimer; // made anew on each connect
        ArrayList<Integer> replies = new ArrayList<>();
        Static.connectionController.sendJson("keepAlive", null, JsonRequestSendMode.CONNECTED, null);
        Static.connectionController.sendJson("keepAlive", null, JsonRequestSendMode.CONNECTED, new JsonSocketResponseCallback() {
            @Override
            public void onCallback(Integer errorCode, JSONObject data) {
                replies.add(errorCode);
            }
        });
        // Only one reply can be counted, because the first request had no callback. Being still
        // logged in shows that its reply did no harm.
        await(() -> replies.size() == 1 && AppProcess.loggedIn());
        assertEquals(Arrays.asList(0), replies);
        assertSame(keepAlive, Static.connectionController.keepAliveTimer);
    }

    static boolean connected() {
        // Every state except OFFLINE counts, including states on the way to a connection.
        return Static.connectionController.jsonSocket.connectionState != ConnectionState.OFFLINE;
    }

    static boolean offlineBar(Activity activity) {
        // The offline bar is added as a window rather than in the layout, so it is searched among
        // the window manager's views. Checking the context ties it to this activity.
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (view instanceof OfflineView && view.getContext() == activity) {
                return true;
            }
        }
        return false;
    }
}
