/*
 * Starts a fresh app process through the manifest's launch intent against the stub server, and
 * checks that it opens MainActivity, shows the order overview tile and registers itself as
 * Static.mainActivity.
 */
package com.rentetor.apozept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.rentetor.apozept.Controllers.Connection.AppProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherActivityStartsFromTheManifestAndShowsTheHomeScreen() throws Exception {
        StubServerProcess.start();
        AppProcess.restart();
        Activity activity = AppHost.launch();

        assertEquals(MainActivity.class, activity.getClass());
        assertNotNull(activity.findViewById(R.id.imageTextTileOrderOverview));
        assertEquals(activity, Static.mainActivity);
    }
}
