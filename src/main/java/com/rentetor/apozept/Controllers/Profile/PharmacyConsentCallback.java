/*
 * Receives the server's result code once a consent request has finished.
 */
package com.rentetor.apozept.Controllers.Profile;

abstract public class PharmacyConsentCallback {
    abstract public void onCallback(Integer code);
}
