/*
 * Name, id and address of one pharmacy consent, as cached in memory and saved to consents.dat.
 */
package com.rentetor.apozept.Controllers.Profile;

public class PharmacyConsentInfo {
    public String name;
    public Integer pharmacyId;
    public String city;
    public String zip;
    public String street;
}
