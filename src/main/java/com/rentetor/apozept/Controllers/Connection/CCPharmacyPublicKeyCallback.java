/*
 * Abstract callback that receives a pharmacy's public key and its isApozept flag;
 * getPharmacyPublicKey passes null and false on failure.
 */
package com.rentetor.apozept.Controllers.Connection;

public abstract class CCPharmacyPublicKeyCallback {
    public abstract void onCallback(String publicKey, boolean isApozept);
}
