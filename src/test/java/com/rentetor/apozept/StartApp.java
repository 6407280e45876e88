package com.rentetor.apozept;

import android.app.Activity;

import com.rentetor.apozept.Controllers.Connection.AppProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: starts stubs/server, lets Robolectric start the app as Android
 * does, and saves a picture of the screen shown under target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServerProcess.start();
        Activity activity = AppHost.launch();
        AppHost.idleUntil(() -> AppProcess.loggedIn(), 20000);
        activity = AppHost.follow(activity);
        AppHost.idleUntil(() -> false, 1000);
        System.out.println("Showing: " + activity.getClass().getName() + " (logged in: " + AppProcess.loggedIn() + ")");
        System.out.println("Picture: " + AppHost.screenshot(activity, "start-screen").getAbsolutePath());
    }
}
