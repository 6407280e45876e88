package com.rentetor.apozept;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

public class ComponentCallbacksController implements ComponentCallbacks2 {

    @Override
    public void onTrimMemory(int level) {        // Determine which lifecycle or system event was raised.
        switch (level) {
            // Only the UI-hidden trim level is handled; every other level is ignored.
            case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:

                // While an image is being taken, hiding the UI is not treated as going to the
                // background, so no disconnect timer starts.
                if (!Static.takingImage) {
                    /*
                       The user interface has moved to the background.
                    */
                    Static.mainController.isInBackground = true;
                    Static.startDisconnectTimer();
                }

                break;
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Called by the system when the device configuration changes while your
        // component is running.
    }

    @Override
    public void onLowMemory() {
        // This is called when the overall system is running low on memory.
    }
}
