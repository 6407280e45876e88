/*
 * Abstract callback that receives an error code and the PharmacyInfo; getPharmacyInfo passes null
 * info whenever the code is not 0.
 */
package com.rentetor.apozept.Controllers.Connection;

import com.rentetor.apozept.Controllers.Pharmacy.PharmacyInfo;

public abstract class CCPharmacyInfoCallback {
    public abstract void onCallback(Integer errorCode, PharmacyInfo pharmacyInfo);
}
