// Stand-in for Google Play services' ConnectionResult: why a GoogleApiClient could not connect.
// The stand-in client always connects, so this is only handed out if a caller builds one.
package com.google.android.gms.common;

public class ConnectionResult {

    private final String errorMessage;

    public ConnectionResult(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
