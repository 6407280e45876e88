/*
 * Receives the branch array from loadPharmacyBranches, or null on failure.
 */
package com.rentetor.apozept.Controllers.Pharmacy;

public abstract class PharmacyControllerLoadedPharmacyBranchesCallback {
    public abstract void onCallback(PharmacyInfo[] branches);
}
