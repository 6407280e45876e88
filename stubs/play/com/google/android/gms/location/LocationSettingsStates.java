// Stand-in for Google Play services' LocationSettingsStates: which location settings are usable.
// The app only passes it around, so it carries nothing.
package com.google.android.gms.location;

import android.content.Intent;

public class LocationSettingsStates {

    LocationSettingsStates() {
    }

    /**
     * Null, as for the real one with an intent that carries no states: the settings screen opened
     * by Status.startResolutionForResult returns none.
     */
    public static LocationSettingsStates fromIntent(Intent intent) {
        return null;
    }
}
