/*
 * Names the three app variants, each carrying a fixed integer code from getNumVal.
 */
package com.rentetor.apozept.Controllers.Customize;

public enum PharmacyType {

    APOZEPT(0),
    ADG(1),
    LINDA(2);

    private int numVal;

    PharmacyType(int numVal) {
        this.numVal = numVal;
    }

    public int getNumVal() {
        return numVal;
    }
}
