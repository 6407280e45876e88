/*
 * Receives one loaded pharmacy, or null when the server reports failure.
 */
package com.rentetor.apozept.Controllers.Pharmacy;

public abstract class PharmacyControllerLoadedPharmacyInfoCallback {
    public abstract void onCallback(PharmacyInfo pharmacy);
}
